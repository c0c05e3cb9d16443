/*
 * Command create either copies an existing domain or creates a new one from -K key/value pairs,
 * and in both cases marks the listed keys as private. Giving replica selects the copy path;
 * without it a JSON object is built from the pairs and sent to createDomain.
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
public class CommandCreateDomain implements Command {

	@Parameter( names = "domain",description = "Specify domain name.", required = true)
	private String domain = null;

	@Parameter(names = "replica", description = "Specify domain name of the replica.")
	private String replica = null;

	/**
	 * Read only on the copy path.
	 */
	@Parameter(names = "withData", description = "If true create a clone, false copy only the domain structure.")
	private boolean withData = false;

	@Parameter(names = "private", description = "List of private keys.")
	List<String> privateKeys = new ArrayList<>();

	/**
	 * Entries are written as -Kkey=value, and each becomes a string property of the new domain's
	 * JSON.
	 */
	@DynamicParameter(names = "-K", description = "Map of key and values")
	private Map<String, String> keys = new HashMap<String, String>();

	@Override
    public void execute(LocalConfigurationProvider lcp) {
		AdminHTTPClient adminHTTPClient = new AdminHTTPClient(lcp);
		if (replica != null) {
			// The -K pairs are not sent when copying, and an empty private list becomes a
			// zero-length array.
			adminHTTPClient.copyDomain(domain, replica, withData, privateKeys.toArray(new String[privateKeys.size()]));
		} else {
			JsonObject json = new JsonObject();
			keys .forEach((k, v) -> json.addProperty(k, v));
			adminHTTPClient.createDomain(domain, json, privateKeys.toArray(new String[privateKeys.size()]));
		}
    }

	@Override
    public String getCommand() {
	    return "create";
    }

}
