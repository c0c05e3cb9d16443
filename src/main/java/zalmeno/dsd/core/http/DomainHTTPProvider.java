package zalmeno.dsd.core.http;

import com.google.gson.reflect.TypeToken;

import zalmeno.dsd.core.ConfigurationMap;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.PropertyContainer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads domains from a DSD server.
 */
public class DomainHTTPProvider extends RESTClient {

	public DomainHTTPProvider(LocalConfigurationProvider lcp) {
		super(lcp);
	}

	public Set<String> availableDomains() throws IOException {
		return gson.fromJson(call("GET", null, "domains"), new TypeToken<LinkedHashSet<String>>() {}.getType());
	}

	/**
	 * The values the server shows this user, in a new container that the caller may change.
	 */
	public PropertyContainer getDomainProperties(String domain) throws IOException {
		LinkedHashMap<String, Object> values = gson.fromJson(call("GET", null, "domains", domain),
				new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
		return new ConfigurationMap(values);
	}
}
