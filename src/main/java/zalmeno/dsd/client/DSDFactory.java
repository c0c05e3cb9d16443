/*
 * Keeps one configuration client per application key in a static map and offers typed reads on it.
 * A bootstrap call puts two remote servers ahead of any local domain providers, hands them all to
 * a new DomainServiceDiscovery, and stores the resulting provider with its discovery under the
 * key. The read helpers and addDomain then find the entry through getProvider, so bootstrap must
 * come before any read for that key. close removes the entry and shuts down its refresh scheduler,
 * after which the same key can be bootstrapped again.
 */
package zalmeno.dsd.client;

import zalmeno.dsd.client.cache.CacheProvider;
import zalmeno.dsd.client.cache.CacheUpdater;
import zalmeno.dsd.client.config.RemoteConfigProvider;
import zalmeno.dsd.core.DomainProvider;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;

import org.slf4j.Logger;

public final class DSDFactory {

	/**
	 * Thrown by getProvider, and so by every read helper, when no successful bootstrap has stored
	 * an entry under the given key.
	 */
	@SuppressWarnings("serial")
	public static final class UnknownApplicationKeyException extends Exception {}
	
	/**
	 * Gathers a key and lists of providers and observers; remotes appends both servers in argument
	 * order, so each call adds two more entries.
	 */
	public static class Builder {
		private String appKey = "";
		private List<DomainConfigProvider> domains = new LinkedList<>();
		private List<RemoteConfigProvider> remotes = new LinkedList<>();
		private List<Observer> observers = new LinkedList<>();
		
		public Builder remotes(RemoteConfigProvider server1, RemoteConfigProvider server2) {
			remotes.add(server1);
			remotes.add(server2);
			return this;
		}
		
		
	}
	
	/**
	 * Pairs the provider that reads are served from with the discovery that owns its refresh
	 * scheduler, so close can stop the scheduler of the same entry.
	 */
	private static final class DSD {
		DomainServiceDiscovery dsd;
		DomainProvider domainProvider;
	}

	/**
	 * Keyed by application key in insertion order; an entry is added only after its bootstrap
	 * succeeded.
	 */
	private static Map<String, DSD> instances = new LinkedHashMap<>();
	
	/**
	 * True once any key has been bootstrapped, not necessarily the one a caller is about to use.
	 */
	public static boolean isInitialized() {
		return !instances.isEmpty();
	}
	
	public static boolean isAppConfigured(String access) {
		return instances.containsKey(access);
	}
	
	/**
	 * Delegates with an empty default-domain list, which leaves the domains reported by the remote
	 * server unfiltered.
	 */
	public static void bootstrap(String access , RemoteConfigProvider dsdServer1, RemoteConfigProvider dsdServer2, Observer observer, DomainConfigProvider... providers) throws Exception {
		bootstrap(access, dsdServer1, dsdServer2, new ArrayList<>(),observer, providers);
	} 
	
	public static void bootstrap(String access ,RemoteConfigProvider dsdServer1, RemoteConfigProvider dsdServer2, List<String> defaultDomains,Observer observer, DomainConfigProvider... providers) throws Exception {
				
		// A key already present makes the whole call a no-op, so a second bootstrap with other
		// servers or providers is ignored without error.
		if (!instances.containsKey(access)) {
			if (dsdServer1 == null || dsdServer2 == null) throw new IllegalArgumentException("Invalid remote configuration. Needs almost 2 servers.");
			// Servers take indexes 0 and 1 and local providers follow; with three providers the
			// array has five slots, filled at 2, 3 and 4.
			LocalConfigurationProvider[] remoteConfigurators = new LocalConfigurationProvider[2 + providers.length];
			remoteConfigurators[0] = dsdServer1;
			remoteConfigurators[1] = dsdServer2;
			int i = 2;
			for (DomainConfigProvider r : providers) { 
				remoteConfigurators[i++]= r;
			}
			DomainServiceDiscovery dsd = null;
			try {
				dsd = new DomainServiceDiscovery();
				DomainProvider provider = dsd.bootstrap(observer, defaultDomains,remoteConfigurators);
				DSD ds = new DSD();
				ds.domainProvider = provider;
				ds.dsd = dsd;
				instances.put(access, ds); 
			} catch (Exception e) {
				if (dsd != null) dsd.close();
				e.printStackTrace();
				Log.logger().error("Error "+e.getMessage());
				throw e;
			}
		}
	}
	
	
	

	/**
	 * Same as the form without a logger, with an empty default-domain list and the given logger
	 * installed.
	 */
	public static void bootstrap(String access , RemoteConfigProvider dsdServer1, RemoteConfigProvider dsdServer2, Observer observer, Logger logger, DomainConfigProvider... providers) throws Exception {
		bootstrap(access,dsdServer1,dsdServer2, new ArrayList<>(), observer,logger, providers);
	}
	
	public static void bootstrap(String access,RemoteConfigProvider dsdServer1, RemoteConfigProvider dsdServer2, List<String> defaultDomains,Observer observer, Logger logger, DomainConfigProvider... providers) throws Exception {
		// Runs before the key check, so the shared logger is replaced even when the key is already
		// bootstrapped and nothing else happens.
		Log.setLogger(logger);
		
		if (!instances.containsKey(access)) {
			
			if (dsdServer1 == null || dsdServer2 == null) throw new IllegalArgumentException("Invalid remote configuration. Needs almost 2 servers.");
			LocalConfigurationProvider[] remoteConfigurators = new LocalConfigurationProvider[2 + providers.length];
			remoteConfigurators[0] = dsdServer1;
			remoteConfigurators[1] = dsdServer2;
			int i = 2;
			for (DomainConfigProvider r : providers) { 
				remoteConfigurators[i++]= r;
			}
			DomainServiceDiscovery dsd = null;
			try {
				dsd = new DomainServiceDiscovery();
				DomainProvider provider = dsd.bootstrap(observer, defaultDomains,remoteConfigurators);
				DSD ds = new DSD();
				ds.domainProvider = provider;
				ds.dsd = dsd;
				instances.put(access, ds);
			} catch (Exception e) {
				if (dsd != null) dsd.close();
				e.printStackTrace();
				Log.logger().error("Error "+e.getMessage());
				throw e;
			}
		}
	}
	
	/**
	 * orElseThrow turns a missing entry into UnknownApplicationKeyException instead of returning a
	 * null provider.
	 */
	public static DomainProvider getProvider(String access) throws UnknownApplicationKeyException{
		DSD dsd = instances.get(access);
		dsd = Optional.ofNullable(dsd).orElseThrow( () -> new UnknownApplicationKeyException() );
		return dsd.domainProvider;
	}
	
	/**
	 * Null means the lookup found nothing; an unknown application key throws instead.
	 */
	public static Object get(String access, String domain, String key) throws Exception {
		DomainProvider domainProvider = getProvider(access);
		return domainProvider.lookupValue(domain, key).orElse(null);
	}

	/**
	 * Reads the merged view in which local defaults override provided values; on the bootstrapped
	 * cache provider an unknown domain is registered with empty caches as a side effect, and an
	 * empty result gives null.
	 */
	public static String getString(String access, String domain, String key) throws Exception {
		DomainProvider domainProvider = getProvider(access);
		return domainProvider.getDomainProperties(domain).getValue(key,String.class).orElse(null);
	}

	public static char[] getBlob(String access, String domain, String key) throws Exception {
		DomainProvider domainProvider = getProvider(access);
		return domainProvider.getDomainProperties(domain).getValue(key,char[].class).orElse(null);
	}

	public static Integer getInt(String access, String domain, String key) throws Exception {
		DomainProvider domainProvider = getProvider(access);
		return domainProvider.getDomainProperties(domain).getValue(key,Integer.class).orElse(null);
	}

	public static Float getFloat(String access, String domain, String key) throws Exception {
		DomainProvider domainProvider = getProvider(access);
		return domainProvider.getDomainProperties(domain).getValue(key,Float.class).orElse(null);
	}

	/**
	 * True exactly when get would return non-null, since both use lookupValue and an Optional
	 * cannot hold null.
	 */
	public static boolean exists(String access, String domain, String key) throws Exception {
		DomainProvider domainProvider = getProvider(access);
		return domainProvider.lookupValue(domain,key).isPresent();
	}	
	
	public static void addDomain(String access, String domain) throws Exception {
		// Guarded by isInitialized, which checks for any key, so an unknown access key still
		// throws from getProvider; when nothing is bootstrapped the call does nothing.
		if(isInitialized()) {
			CacheProvider provider = (CacheProvider) getProvider(access);
			if (provider ==null) throw new NullPointerException("Failed to retrieve CacheProvider");
			// The domain is registered at once, but its values are fetched by a CacheUpdater on a
			// new thread, so reads right after this call may see an empty domain.
			provider.addDomain(domain);
			new Thread(() -> {
				CacheUpdater cacheUpdater = new CacheUpdater(provider);
				cacheUpdater.updateDomain(domain);
			}).start();
		}
	}

	public static void close(String access) {
		 // The entry is removed before closing, so even if close throws the key is gone and can be
		 // bootstrapped again; failures are printed, not propagated, and an unknown key does
		 // nothing.
		 if (instances.containsKey(access)) {
			 try {
				instances.remove(access).dsd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
	}
	
}
