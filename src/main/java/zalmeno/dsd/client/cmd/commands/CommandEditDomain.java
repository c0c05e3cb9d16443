/*
 * Command set edits a domain in a single editDomain call. It sends the -K pairs as new or changed
 * string values, together with the private list and the keys to delete.
 */
package zalmeno.dsd.client.cmd.commands;

import com.beust.jcommander.DynamicParameter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.gson.JsonObject;

import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Parameters( separators = "=: ",
		commandDescription = "Create a domain or copy from another.")
public class CommandEditDomain implements Command {

	@Parameter( names = "domain",description = "Specify domain name.", required = true)
	private String domain = null;

	@Parameter(names = "private", description = "List of private keys.")
	List<String> privateKeys = new ArrayList<>();

	/**
	 * Each name here goes into the delete array, and an empty list becomes a zero-length array.
	 */
	@Parameter(names = "delete", description = "List of keys who wants deletes.")
	List<String> deleteKeys = new ArrayList<>();

	@DynamicParameter(names = "-K", description = "Map of key and values.")
	private Map<String, String> keys = new HashMap<String, String>();

	@Override
    public void execute(LocalConfigurationProvider lcp) {
			AdminHTTPClient adminHTTPClient = new AdminHTTPClient(lcp);
			// The call is made even with no -K pairs, in which case an empty JSON object is sent
			// along with the private and delete arrays.
			JsonObject json = new JsonObject();
				keys.forEach((k, v) -> json.addProperty(k, v));
				adminHTTPClient.editDomain(domain, json, privateKeys.toArray(new String[privateKeys.size()]),
						deleteKeys.toArray(new String[deleteKeys.size()]));
    }

	@Override
    public String getCommand() {
	    return "set";
    }

}
