/*
 * Command delete removes a user, a domain, or both in one call, each only when its option was
 * given.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

@Parameters( separators = "=: ",
		commandDescription = "Create a domain or copy from another.")
public class CommandDelete implements Command {

	/**
	 * arity = 1 makes the option take exactly one following value.
	 */
	@Parameter( names = "domain",description = "Specify domain name.", required = false, arity = 1)
	private String domain = null;

	@Parameter( names = "user",description = "Specify user name.", required = false, arity = 1)
	private String user = null;

	@Override
    public void execute(LocalConfigurationProvider lcp) {
		AdminHTTPClient adminHTTPClient = new AdminHTTPClient(lcp);
			// The user is deleted before the domain, and with neither option the command sends
			// nothing.
			if(user!=null){
				adminHTTPClient.deleteUser(user);
			}
			if(domain!=null){
				adminHTTPClient.deleteDomain(domain);
			}
    }

	@Override
    public String getCommand() {
	    return "delete";
    }

}
