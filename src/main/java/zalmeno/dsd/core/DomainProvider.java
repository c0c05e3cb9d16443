package zalmeno.dsd.core;

import java.util.Optional;

/**
 * Gives the values of a domain by name.
 */
public interface DomainProvider {

	PropertyContainer getDomainProperties(String domain);

	/**
	 * Empty both for a missing key and for a null value.
	 */
	default Optional<Object> lookupValue(String domain, String key) {
		return Optional.ofNullable(getDomainProperties(domain).getValue(key));
	}
}
