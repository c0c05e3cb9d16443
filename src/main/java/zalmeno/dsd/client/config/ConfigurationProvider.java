/*
 * Extends local configuration with a list of remote server settings and a domain name.
 */
package zalmeno.dsd.client.config;

import zalmeno.dsd.core.LocalConfigurationProvider;

import java.util.List;

public interface ConfigurationProvider extends LocalConfigurationProvider {
	List<RemoteConfigProvider> remoteProviders();
	String domain();
}
