/*
 * Command roles replaces a user's roles through AdminHTTPClient and prints whether the change
 * succeeded.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

@Parameters(separators = " ", commandDescription = "Change user password administration")
public class CommandChngUserroles implements Command {

	@Parameter(description = "Username", required = true)
	private String username;

	/**
	 * One role string is accepted and wrapped into a one-element array for changeRoles.
	 */
	@Parameter(names = { "--role", "-r" }, required = true, description = "Roles")
	private String role;


	@Override
    public void execute(LocalConfigurationProvider lcp) {

		System.out.println("Change roles for user: "+username);

		boolean success = new AdminHTTPClient(lcp).changeRoles(username, new String[]{role});
		// As with userpwd, a failure shows up only in the printed text.
		System.out.println("Change roles "+ (success?"successful":"error"));

    }

	@Override
    public String getCommand() {
	    return "roles";
    }

}
