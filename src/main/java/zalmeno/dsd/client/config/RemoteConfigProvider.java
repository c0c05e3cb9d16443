/*
 * Holds one remote server's settings as a named configuration map, assembled through a fluent
 * Builder. The Builder starts from defaults (secured true, port -1, service dsd-server, 60-second
 * timeouts, and null host, user and password), and each setter overwrites one key. build checks
 * that host, user and password are present and non-empty before putting the map into a new
 * instance. copy starts a Builder from another provider's configuration instead of the defaults.
 * Instances are ordered by name, ignoring case.
 */
package zalmeno.dsd.client.config;

import zalmeno.dsd.core.ConfigurationMap;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.PropertyContainer;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Set;

public class RemoteConfigProvider implements Comparable<RemoteConfigProvider>, LocalConfigurationProvider {
    public static class Builder {
        /**
         * Working settings; copy replaces this whole map, discarding the constructor defaults.
         */
        private ConfigurationMap conf = new ConfigurationMap();
        private String name;
        
    	public Builder(String name) {
            this.name = name;

            conf.setValue("host", null);
        	conf.setValue("secured", true);
        	conf.setValue("pwd", null);
        	conf.setValue("port", -1);
        	conf.setValue("service", "dsd-server");
        	conf.setValue("connectionTimeout", 60);
        	conf.setValue("readTimeout", 60);
        	conf.setValue("writeTimeout", 60);
        	conf.setValue("user", null);
    	}
    	
    	/**
    	 * The proxy keys have no defaults and exist only if their setters are called.
    	 */
    	public Builder proxyAddress(String proxyAddr) {
    		conf.setValue("proxy.addr", proxyAddr);
    		return this;
    	}
    	
    	public Builder proxyAuthentication(String user, String pwd) {
			conf.setValue("proxy.user", user);
    		conf.setValue("proxy.pwd", pwd);
    		return this;
    	}
    	
    	public Builder proxyPort(Integer proxyPort) {
			conf.setValue("proxy.port", proxyPort);
			return this;
    	}
    	
    	public Builder host(String host) {
    		conf.setValue("host", host);
    		return this;
    	}
    	
    	/**
    	 * Negative numbers are ignored, so the previous value stays (-1 unless set before).
    	 */
    	public Builder port(int portno) {
            if (portno >= 0) {
                conf.setValue("port", portno);
            }
    		return this;
    	}
    	
    	public Builder useSSL(boolean secured) {
    		conf.setValue("secured", secured);
    		return this;
    	}
    	
    	public Builder username(String user) {
    		conf.setValue("user", user);
    		return this;
    	}
    	
    	public Builder password(String pwd) {
    		conf.setValue("pwd", pwd);
    		return this;
    	}
    	
    	public Builder servicePrefix(String service) {
    		conf.setValue("service", service);
    		return this;
    	}
    	
    	public Builder connectionTimeoutSecs(int seconds) {
    		conf.setValue("connectionTimeout", seconds);
    		return this;
    	}

    	public Builder readTimeoutSecs(int seconds) {
    		conf.setValue("readTimeout", seconds);
    		return this;
    	}

    	public Builder writeTimeoutSecs(int seconds) {
    		conf.setValue("writeTimeout", seconds);
    		return this;
    	}

		public RemoteConfigProvider build() {
            // Password, user and host are checked in that order, all with the same message, so the
            // exception does not say which one is missing; empty text is rejected just below.
            String pwd = conf.getValue("pwd", String.class).orElseThrow(() -> new InvalidParameterException("Needs hostname, username and password parameters."));
            String uname = conf.getValue("user", String.class).orElseThrow(() -> new InvalidParameterException("Needs hostname, username and password parameters."));
            String hname = conf.getValue("host", String.class).orElseThrow(() -> new InvalidParameterException("Needs hostname, username and password parameters."));

    		if ("".equals(pwd) || "".equals(uname) || "".equals(hname)) {
    			throw new InvalidParameterException("Needs hostname, username and password parameters.");
    		}

    		RemoteConfigProvider remote = new RemoteConfigProvider(name);
    		// Wraps conf.getMap() in a new ConfigurationMap instead of handing over conf itself.
    		remote.instance = new ConfigurationMap(conf.getMap());

    		return remote;
    	}
    }
    
    /**
     * Package-private and filled by build; a provider made directly with the constructor keeps
     * this empty map.
     */
    ConfigurationMap instance = new ConfigurationMap();
    private String name = "";
    
    public RemoteConfigProvider(String name) {
    	this.name = name;
    }
    
    public static Builder create(String name) {
    	return new Builder(name);
    }

    public static Builder copy(String name, LocalConfigurationProvider serverConfig) {
    	Builder builder = new Builder(name);
        // Because the map is replaced, a source without a service key leaves none here, rather
        // than the dsd-server default.
        builder.conf = new ConfigurationMap(serverConfig.getProvidedConfiguration());

        return builder;
    }

    @Override
	public int compareTo(RemoteConfigProvider other) {
		// A null argument compares as equal (0) instead of throwing.
		if (other != null) {
			return name.compareToIgnoreCase(other.name);
		} else {
			return 0;
		}
	}

	@Override
	public PropertyContainer getProvidedConfiguration() {
		return instance;
	}

	/**
	 * A remote provider advertises no default keys.
	 */
	public Set<String> getDefaultProvidedKeys() {
		return Collections.emptySet();
	}
}
