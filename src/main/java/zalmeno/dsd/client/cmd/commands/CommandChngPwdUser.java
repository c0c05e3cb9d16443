/*
 * Command userpwd sets a new password for an existing user and prints whether AdminHTTPClient
 * reported success.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

@Parameters(separators = " ", commandDescription = "Change user password administration")
public class CommandChngPwdUser implements Command {

	@Parameter(description = "Username", required = true)
	private String username;

	/**
	 * With password = true JCommander can prompt for the value, and echoInput = true shows it
	 * while it is typed.
	 */
	@Parameter(names = { "--password", "-p"}, password = true, required = true, description = "User password", echoInput = true)
	private String password;

	@Override
    public void execute(LocalConfigurationProvider lcp) {

		System.out.println("Change password for user: "+username);

		boolean success = new AdminHTTPClient(lcp).changePwd(username, password);
		// A false result only prints error; the command itself does not fail or throw.
		System.out.println("Change password "+ (success?"successful":"error"));
    }

	@Override
    public String getCommand() {
	    return "userpwd";
    }

}
