/*
 * Command get either lists the server's domains or prints every property of one domain as aligned
 * key/value lines, using DomainHTTPProvider. In both modes an error is printed as a stack trace
 * rather than thrown.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.PropertyContainer;
import zalmeno.dsd.core.http.DomainHTTPProvider;

import java.util.List;
import java.util.Optional;

@Parameters( separators = "=: ",
		commandDescription = "Get data from a domain")
public class CommandGet implements Command {

	@Parameter(description = "Property key to lookup")
	private List<String> propertyKeys;

	@Parameter(names = "domain", description = "Domain from wich lookup")
	private String domainName;

	@Parameter(names = "domains", description = "Domain names ")
	private boolean domains;


	@Override
    public void execute(LocalConfigurationProvider lcp) {
		// The domains flag takes precedence over the domain option and any property keys.
		if (domains) {
			try {
				DomainHTTPProvider domainHTTPProvider = new DomainHTTPProvider(lcp);
				// availableDomains is called twice, once for the empty check and again for the
				// loop.
				if(domainHTTPProvider.availableDomains().isEmpty())
					System.out.println("No domain avaliables.");
				for (String domain : domainHTTPProvider.availableDomains()) {
					System.out.println(domain);
				}
			}catch (Exception e){
			    e.printStackTrace();
            }
		} else {
			System.out.println("Get data from domain " + domainName);
			try {
				PropertyContainer values = new DomainHTTPProvider(lcp).getDomainProperties(domainName);
				values.keySet().forEach(k -> {
					// A null value is replaced by an object whose toString is empty, so the line
					// shows a blank instead of null.
					Object v = Optional.ofNullable(values.getValue(k)).orElse(new Object(){
						@Override
						public String toString(){return "";}
					});
					String s = String.format(" %s : ", k);
					// The key is wrapped as " key : " and left-justified to 35 characters. For key
					// ttl with value 60, " ttl : " is padded with spaces and followed by 60.
					System.out.println(String.format("%-35s %s", s, v));
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
    public String getCommand() {
	    return "get";
    }

}
