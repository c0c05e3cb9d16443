/*
 * Command generate hashes the given password with SecurePassword and prints the result.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.auth.SecurePassword;

@Parameters( separators = "=: ",
		commandDescription = "Generate password.")
public class CommandGenerate implements Command {

	@Parameter( names = {"password","-p","--password"},description = "Specify password.", required = true, password = true)
	private String password = null;

	@Override
    public void execute(LocalConfigurationProvider lcp) {
		// The configurator is never read, so this command works when no config file or server
		// credentials were given and lcp is null.
		SecurePassword sp = new SecurePassword("<PASSWORD_SALT>");
		System.out.println(sp.hash(password));
    }

	@Override
    public String getCommand() {
	    return "generate";
    }

}
