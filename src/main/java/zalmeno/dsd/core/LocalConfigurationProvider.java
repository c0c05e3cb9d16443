package zalmeno.dsd.core;

/**
 * A source of settings: server connection settings, a domain's values or a file's keys.
 */
public interface LocalConfigurationProvider {

	PropertyContainer getProvidedConfiguration();
}
