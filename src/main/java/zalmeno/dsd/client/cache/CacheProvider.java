/*
 * Keeps two in-memory caches per domain, local defaults and provided values, and serves reads from
 * them with local defaults taking precedence. The constructor splits its configurators into local
 * domain providers and remote servers, wraps the first two remotes after sorting as DSN1 and DSN2,
 * seeds the caches from the local providers and registers the domain names reported by DSN1,
 * falling back to DSN2. cacheUpdate fills a domain's provided cache with received properties and
 * notifies the Observable's observers, while installCacheUpdaterJob runs a CacheUpdater once and
 * then every minute. Reads and cache access synchronize on this instance to guard the shared pool.
 */
package zalmeno.dsd.client.cache;

import zalmeno.dsd.client.DomainConfigProvider;
import zalmeno.dsd.client.config.RemoteConfigProvider;
import zalmeno.dsd.core.ConfigurationMap;
import zalmeno.dsd.core.Domain;
import zalmeno.dsd.core.DomainProvider;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.Log;
import zalmeno.dsd.core.PropertyContainer;
import zalmeno.dsd.core.http.DomainHTTPProvider;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CacheProvider  extends Observable implements DomainProvider{

	private static final String CACHE_UPDATER_JOB_KEY = "cacheUpdater";
	private static final String CACHE_UPDATER_TRIGGER = "updateCacheTrigger";

	public static final String CONTEXT_INSTANCE_CACHE = "cache";

	public static class Cache {

		/**
		 * Insertion-ordered; keys are only added or overwritten, never removed, so a key once
		 * cached stays for the life of the instance.
		 */
		private Map<String, Object> cache = new LinkedHashMap<>();

		public void fill(Map<String, Object> collection) {
			this.cache.putAll(collection);
		}

		public void fill(PropertyContainer collection) {
			collection.keySet().forEach(key -> cache.put(key, collection.getValue(key)));
		}

		public void put(String key, Object value) {
			cache.put(key, value);
		}

		/**
		 * An absent key and a key mapped to null both give an empty Optional; has tells them
		 * apart.
		 */
		public Optional<Object> get(String key) {
			Object v = null;
			if (cache.containsKey(key)) v = cache.get(key);
			return Optional.ofNullable(v);
		}

		public boolean has(String key) {
			return cache.containsKey(key);
		}

		/**
		 * Copia in dest le chiavi presenti in cache e restituisce quelle mancanti
		 */
		public Set<String> extract(Set<String> keys, PropertyContainer dest) {
			// The filter copies each cached key into dest as a side effect and keeps only the
			// misses: keys {a, b, c} against a cache holding a and c write a and c and return {b}.
			// Null keys give an empty set.
			if (keys!=null)
					return keys.stream().filter(key -> {
						boolean canBeAdded = cache.containsKey(key); 
						if (canBeAdded) {
							dest.setValue(key, cache.get(key));
						}
						return !canBeAdded;
					}).collect(Collectors.toSet());

			return Collections.EMPTY_SET;
		}

	};

	/**
	 * LOCAL_DEFAULT holds keys a local provider flagged as defaults; PROVIDED holds its other keys
	 * plus values from cache updates.
	 */
	enum CacheType {
		LOCAL_DEFAULT,
		PROVIDED
	};

	/**
	 * Insieme delle cache, per dominio e per tipo
	 *
	 */
	public static class CachePool {

		private Map<String, EnumMap<CacheType, Cache>> pool = new LinkedHashMap<>();

		/**
		 * Creates the domain on first use, so the result is never null for any domain name.
		 */
		public Cache of(String domain, CacheType type) {
			createDomainIfNotExists(domain);
			return pool.get(domain).get(type);
		}

		/**
		 * Both layers are created together, so every pooled domain has a cache of each type.
		 */
		public void createDomainIfNotExists(String domain) {
			if (!pool.containsKey(domain)) {
				EnumMap<CacheType, Cache> cache = new EnumMap<CacheType, CacheProvider.Cache>(CacheType.class);
				cache.put(CacheType.LOCAL_DEFAULT, new Cache());
				cache.put(CacheType.PROVIDED, new Cache());
				pool.put(domain, cache);
			}
		}

		public boolean has(String domainName) {
			return pool.containsKey(domainName);
		}

		public Set<String> domains() {
			// The live key set of the pool, not a copy; availableDomains copies it before handing
			// it out.
			return pool.keySet();
		}

		/**
		 * Scans domains in insertion order and returns the first local-default cache that holds
		 * the key.
		 */
		public Optional<Cache> findDefaults(String key) {
			return pool.values()
					.stream()
					.filter(cache -> cache.get(CacheType.LOCAL_DEFAULT).has(key))
					.map(e -> e.get(CacheType.LOCAL_DEFAULT))
					.findFirst();
		}
	}

	private CachePool pool = new CachePool();

	/**
	 * Restituisce la cache del tipo indicato per il dominio selezionato
	 */
	public synchronized Cache getCache(CacheType type, String domainName) {
		return pool.of(domainName, type);
	}

	/**
	 * DSN1 is the first remote after sorting, DSN2 the second.
	 */
	enum Server {
		DSN1,
		DSN2
	}
	
	private EnumMap<Server,DomainHTTPProvider> remoteProviders = new EnumMap<>(Server.class);

	
    /**
     * Set by installCacheUpdaterJob and read only by destroy.
     */
    private ScheduledExecutorService scheduler = null;
    
	public DomainHTTPProvider getRemoteProvider(Server servertype) {
		return remoteProviders.get(servertype);
	}

    /**
	 * CacheProvider constructor.
	 * 	 
	 * @param configurators LocalConfigurationProvider array
	 */
	public CacheProvider(List<String> defaultDomains, LocalConfigurationProvider... configurators) throws Exception {    
		
		// Configurators of any other type fall into neither list and are ignored.
		List<DomainConfigProvider> domains = 
                Stream.of(configurators)
                .filter(c -> c instanceof DomainConfigProvider)
                .map(c -> (DomainConfigProvider) c)
                .collect(Collectors.toList());
		
		
		List<RemoteConfigProvider> remotes = 
	                Stream.of(configurators)
	                .filter(c -> c instanceof RemoteConfigProvider)
	                .map(c -> (RemoteConfigProvider) c)
	                .collect(Collectors.toList());
		

		// Only the first two remotes after sorting are used, so with three the last in natural
		// order is left out; which server becomes DSN1 depends on RemoteConfigProvider's ordering.
		if (remotes.size()<2) throw new IllegalArgumentException("Invalid remote configuration. "+remotes.size()+" remotes. Must be almost 2.");
		
		Collections.sort(remotes);
		
		DomainHTTPProvider dsn1 = new DomainHTTPProvider(remotes.get(0));
		DomainHTTPProvider dsn2 = new DomainHTTPProvider(remotes.get(1));
		
		remoteProviders.put(Server.DSN1,dsn1);
		remoteProviders.put(Server.DSN2,dsn2);

		// Local providers are added before the remote domains, so their local defaults win over
		// the values of a remote domain of the same name.
		domains.forEach(this::addDomainProvider);
	
		// Remote domains are filtered by defaultDomains when that list is non-empty: reported {a,
		// b, c} with defaults [a, x] registers only a, and x is not created. Names already seeded
		// by a local provider keep their caches, since creation skips existing domains.
		try {
			Set<String> domainsSet =  dsn1.availableDomains();
			if (defaultDomains != null && !defaultDomains.isEmpty()) {
				domainsSet = domainsSet.stream().filter(domain -> defaultDomains.contains(domain)).collect(Collectors.toSet());
			}
			for (String domain : domainsSet) {
				pool.createDomainIfNotExists(domain);
			}
		} catch (Throwable t) {
			try {
				Set<String> domainsSet =  dsn2.availableDomains();
				if (defaultDomains != null && !defaultDomains.isEmpty()) {
					domainsSet = domainsSet.stream().filter(domain -> defaultDomains.contains(domain)).collect(Collectors.toSet());
				}
				for (String domain : domainsSet) {
					pool.createDomainIfNotExists(domain);
				}
			} catch (Throwable t2) {
				throw t2;
			}
		}

		// Logs every cached property at debug level, merged as getDomainProperties returns them.
		dump();
	}
	
	
	/**
	 * Only creates empty caches; values arrive with a later cache update.
	 */
	public synchronized void addDomain(String domain) {	
		pool.createDomainIfNotExists(domain);
	}
	
	/**
	 * Add and cache a domain provider
	 */
	private void addDomainProvider(DomainConfigProvider provider) {
		// A second provider for an already pooled domain adds nothing, so the first local provider
		// for a name wins.
		if (provider == null || pool.domains().contains(provider.getDomain())) return;
		
		PropertyContainer configuration = provider.getProvidedConfiguration();

		pool.createDomainIfNotExists(provider.getDomain());

		configuration.keySet().forEach(key -> {
			if (provider.getDefaultProvidedKeys().contains(key)) {
				getCache(CacheType.LOCAL_DEFAULT, provider.getDomain()).put(key, configuration.getValue(key));
			} else {
				getCache(CacheType.PROVIDED, provider.getDomain()).put(key, configuration.getValue(key));
			}
		});
	}

	/**
	 * Cerca le chiavi prima tra i default locali e poi tra le proprietà ricevute;
	 * le chiavi non trovate sono ignorate.
	 */
	public synchronized Map<String, Object> lookup(String domainName, String... _keys) {
		
		ConfigurationMap result = null;
		// Duplicate keys collapse in the set, so each is looked up once.
		Set<String> keys = Stream.of(_keys).collect(Collectors.toSet());
		result = new ConfigurationMap();
		
		// An unknown domain is registered with empty caches, so the lookup returns an empty map
		// instead of failing.
		if (!pool.has(domainName)) addDomainProvider(DomainConfigProvider.setup(domainName).build());

		// Defaults are searched first and only misses reach PROVIDED: keys a, b, c with defaults
		// {a} and provided {a, b} give a from defaults, b from provided, and no entry for c.
		Set<String> notInCache = getCache(CacheType.LOCAL_DEFAULT, domainName).extract(keys, result);

		if (!notInCache.isEmpty()) {
			notInCache = getCache(CacheType.PROVIDED, domainName).extract(notInCache, result);
		}
		
		return result.getMap();
	}

	/**
	 * A copy, so a domain added by another thread does not break a caller's loop.
	 */
	public synchronized Set<String> availableDomains() {
		return new LinkedHashSet<>(pool.domains());
	}
	
	@Override
	public synchronized PropertyContainer getDomainProperties(String domainName) {
		// Same lazy registration as lookup for an unknown domain.
		if (!pool.has(domainName)) addDomainProvider(DomainConfigProvider.setup(domainName).build());
		Map<String, Object> map = new HashMap<>(getCache(CacheType.PROVIDED, domainName).cache);
		// Defaults are written over the copy of PROVIDED, so they win: provided {x=1, y=2} with
		// defaults {x=9} gives {x=9, y=2}. The map is a fresh copy, so changes to the result do
		// not reach the caches.
		getCache(CacheType.LOCAL_DEFAULT, domainName).cache.forEach((k,v) -> map.put(k, v));
		return new ConfigurationMap(map);
	}

	/**
	 * Installa una istanza di {@link ScheduledExecutorService}: esegue subito un
	 * aggiornamento con un {@link CacheUpdater} e lo pianifica ogni minuto.
	 * 
	 * @param schedulerExec istanza di {@link ScheduledExecutorService}
	 */
	public void installCacheUpdaterJob(ScheduledExecutorService schedulerExec) throws SecurityException
    {
        Log.logger().info("Install ScheduledExecutorService.");
        // A null scheduler installs nothing and skips the first update as well.
        if (schedulerExec != null) {
        	this.scheduler = schedulerExec;
        	CacheUpdater cacheUpdater =  new CacheUpdater(this);
        	// The first update runs on the calling thread, so bootstrap waits for it; later runs
        	// start after one minute and repeat every minute, and if a scheduled run throws, the
        	// executor suppresses all later runs.
        	cacheUpdater.update();
        	scheduler.scheduleAtFixedRate(cacheUpdater, 1, 1, TimeUnit.MINUTES );
        }
    }

	
	/**
	 * Scrive nel log un dump delle proprietà presenti in cache
	 */
	public void dump() {
		availableDomains()
		.forEach( domain -> {
			Log.logger().debug("dump domain ["+domain+"]");
			PropertyContainer dp = getDomainProperties(domain);
			dp.keySet().forEach(k -> Log.logger().debug("Property: "+k +" : '"+dp.getValue(k).toString()+"'"));
			Log.logger().debug("----");
		});

	}
	
	/**
	 * Aggiorna la cache PROVIDED del dominio con le proprietà ricevute e notifica gli osservatori
	 * 
	 * @param domainName nome del dominio
	 * @param domainProperties proprietà del dominio
	 */
	protected void cacheUpdate(CacheType type, String domainName, PropertyContainer domainProperties) {
		Log.logger().info("Update cache for domain "+domainName);
		// Received properties go to the PROVIDED layer, so local defaults keep overriding them on
		// reads; keys missing from an update stay cached, since fill only adds or overwrites.
		Cache cache = getCache(CacheType.PROVIDED, domainName);
		
		synchronized(this)  {
			cache.fill(domainProperties);
		}
		// notifyObservers does nothing unless the changed flag is set, and it clears the flag
		// itself; observers run on the updating thread, outside the lock.
		setChanged();
		
		Log.logger().info("Notify observers ... "+LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
		// Observers get only the properties just received, not the merged view.
		notifyObservers(new Domain(domainName, domainProperties));
		
	}
	
	public void destroy() {
		// shutdownNow interrupts a running update; an absent or already shut down scheduler is
		// left alone.
		if (scheduler != null)
				if(!scheduler.isTerminated() && !scheduler.isShutdown())
			scheduler.shutdownNow();
		
	}

}
