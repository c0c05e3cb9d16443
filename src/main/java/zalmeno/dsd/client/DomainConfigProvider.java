/*
 * Holds one domain's locally supplied key/value pairs and the subset of keys flagged as local
 * defaults. The Builder collects both; CacheProvider later places flagged keys in its
 * local-default layer, which wins over remote values on reads, and the rest in its provided layer.
 */
package zalmeno.dsd.client;

import zalmeno.dsd.core.ConfigurationMap;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.PropertyContainer;

import java.security.InvalidParameterException;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class DomainConfigProvider implements LocalConfigurationProvider {
	
	public static class Builder {
		private PropertyContainer collection;
		private Set<String> defaultKeys;
		private String domain;
		
		public Builder(String domain) {
			this.domain = domain;
			collection = new ConfigurationMap();
			defaultKeys = new LinkedHashSet<>();
		}
		
		/**
		 * A key once flagged stays flagged: a later call for it with false only updates the value.
		 */
		public Builder setValue(String key, Object value, boolean isLocalDefault) {
			collection.setValue(key, value);
			if (isLocalDefault) defaultKeys.add(key);
			return this;
		}
		
		public DomainConfigProvider build() {
			return new DomainConfigProvider(this);
		}
	}
	
	public static Builder setup(String domain) {
		return new Builder(domain);
	}

	private String domain;
	
	private ConfigurationMap collection;
	
	private Set<String> defaultKeys;
	
	protected DomainConfigProvider(Builder builder) {
		// A null builder yields a provider for the empty domain; only a null domain name is
		// rejected.
		Builder b = Optional.ofNullable(builder).orElse(new Builder(""));
		if (b.domain == null) throw new InvalidParameterException("Domain must be not null");
		
		this.domain = new String(b.domain);
		this.collection  = new ConfigurationMap(b.collection);
		// The key set is copied so further calls on the same builder do not change this provider's
		// default flags.
		this.defaultKeys = new LinkedHashSet<String>(b.defaultKeys);
		
	}

	@Override
	public PropertyContainer getProvidedConfiguration() {
		// Returns the held container itself, so changes made through it reach this provider.
		return collection;
	}
	
	public Set<String> getDefaultProvidedKeys() {
		return defaultKeys;
	}
	
	public String getDomain() {
		return domain;
	}
	
	/**
	 * Starts a builder from this provider's current values and flags, each in its own containers,
	 * for deriving a modified provider.
	 */
	public Builder newBuilder() {
		Builder b = new Builder(this.domain);
		b.collection = new ConfigurationMap(this.collection);
		b.defaultKeys = new LinkedHashSet<>(this.defaultKeys);
		return b;
	}

}
