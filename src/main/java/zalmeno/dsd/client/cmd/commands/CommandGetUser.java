/*
 * Command getuser prints either the list of all users or one user's roles, using AdminHTTPClient.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

import java.util.Optional;

@Parameters(separators = " ", commandDescription = "Get user administration")
public class CommandGetUser implements Command {

	@Parameter(names = "list", description = "List of users")
	private boolean list = false;

	@Parameter(description = "Username")
	private String username = null;


	@Override
    public void execute(LocalConfigurationProvider lcp) {
		AdminHTTPClient adminHTTPClient = new AdminHTTPClient(lcp);
			// The list option wins over a username, and with neither nothing is printed.
			if(list){
				// Each user is printed with its toString, one per line.
				adminHTTPClient.getUsers().forEach(u-> System.out.println(u));
			}else
			if(username!=null){
				Optional<AdminHTTPClient.Credential> credential = adminHTTPClient.getUserDetails(username);
				// An empty Optional prints User not found.
				if(credential.isPresent()){
					AdminHTTPClient.Credential c = credential.get();
					System.out.println("User: "+username);
					System.out.println("Ruoli: "+ c.getRoles());
				}else{
					System.out.println("User not found.");
				}
			}
    }

	@Override
    public String getCommand() {
		return "getuser";
    }
}
