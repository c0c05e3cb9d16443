/*
 * Command adduser creates a user on the server through AdminHTTPClient, sending the username, a
 * one-element role list and the password.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

import java.util.Collections;

@Parameters(separators = " ", commandDescription = "Add user administration")
public class CommandAddUser implements Command {

	@Parameter(description = "Username", required = true)
	private String username;

	/**
	 * Only one role value is kept, and the given string becomes the single element of the role
	 * list, so a value like admin,guest is sent as one role.
	 */
	@Parameter(names = { "--role", "-r"}, description = "Role list ( admin | restricted | guest )", required = true)
	private String role;

	@Parameter(names = { "--password", "-p"}, password = true, description = "User password", echoInput = true, required = true)
	private String password;

	@Override
    public void execute(LocalConfigurationProvider lcp) {
		new AdminHTTPClient(lcp).addUser(username, Collections.singletonList(role), password);
    }

	@Override
    public String getCommand() {
	    return "adduser";
    }
	
}
