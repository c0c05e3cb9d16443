/*
 * Reads a properties file on first use, turns each text value into a number, a Boolean or text,
 * and caches the result in a map. Each later call to getProvidedConfiguration passes that cached
 * map to a new ConfigurationMap, so the file is read only once per instance. remoteProviders
 * builds the settings for two servers, one per Remote constant. Each server's keys are prefixed
 * with the constant's lowercase name and a dot, such as dsn1.host or dsn2.port. The domain is read
 * from the same cached map.
 */
package zalmeno.dsd.client.config;

import zalmeno.dsd.core.ConfigurationMap;
import zalmeno.dsd.core.PropertyContainer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Loads the domain properties from a local properties file.
 */
public class FilePropertiesConfigurationProvider implements ConfigurationProvider {
    enum Remote {
    	DSN1,
    	DSN2
    }
    
	/**
	 * Host, user and password are passed as null when their keys are absent, so build throws
	 * InvalidParameterException unless all three are present and non-empty.
	 */
	private RemoteConfigProvider getServer(Remote server) {
		String dsnPrefix = server.name().toLowerCase().concat(".");
        PropertyContainer conf = getProvidedConfiguration();

        RemoteConfigProvider.Builder builder = RemoteConfigProvider.create(server.name().toLowerCase())
        	.host(conf.getValue(dsnPrefix.concat("host"), String.class).orElse(null))
        	.username(conf.getValue(dsnPrefix.concat("user"), String.class).orElse(null))
	        .password(conf.getValue(dsnPrefix.concat("pwd"), String.class).orElse(null));

        // The remaining keys are optional: when getValue yields nothing, the builder keeps its
        // defaults (secured true, port -1, service dsd-server, 60-second timeouts).
        conf.getValue(dsnPrefix.concat("secured"), Boolean.class)
    		.ifPresent(builder::useSSL);
        // A negative port is ignored by Builder.port, so dsn1.port=-5 leaves the default of -1.
        conf.getValue(dsnPrefix.concat("port"), Integer.class)
			.ifPresent(builder::port);
		
		conf.getValue(dsnPrefix.concat("service"), String.class)
			.ifPresent(builder::servicePrefix);
		conf.getValue(dsnPrefix.concat("connectionTimeout"), Integer.class)
			.ifPresent(builder::connectionTimeoutSecs);
		conf.getValue(dsnPrefix.concat("readTimeout"), Integer.class)
			.ifPresent(builder::readTimeoutSecs);
		conf.getValue(dsnPrefix.concat("writeTimeout"), Integer.class)
			.ifPresent(builder::writeTimeoutSecs);

		return builder.build();
	}

    
    /**
     * Set once by the constructor and read on each load attempt.
     */
    private File file;

    /**
     * Cache of parsed values; stays null until the first getProperties call fills it.
     */
    private Map<String, Object> properties = null;

    /**
     * Any failure to open or read the file is printed and swallowed, so a missing file gives an
     * empty Properties and every key then reads as absent.
     */
    private Properties internal_getProperties() {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            properties.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }
    
    public FilePropertiesConfigurationProvider(Path path) {
        file = path.toFile();
    }
    
    public FilePropertiesConfigurationProvider(String path) {
        this(Paths.get(path));
    }

    /**
     * Non-string values pass through unchanged. Text containing an IPv4 address stays text, and
     * text that fully reads back as a number becomes a Number. Text that does not start with a
     * number is matched against true/false, ignoring case, and anything else stays text.
     */
    private Object parseValue(Object value) {
        if (value == null || !(value instanceof String)) {
            return value;
        }
        String svalue = value.toString();

        // Checks if ip address.
        Pattern ipaddress = Pattern.compile("\\b(?:(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\b");
        if (ipaddress.matcher(svalue).find()) {
            return svalue;
        }

        try {
            // parse reads only a leading number in the default locale, so the number is kept only when
            // it writes back as the same text: "8080" becomes a Long, "8080abc" or "007" stay text.
            Number number = NumberFormat.getInstance().parse(svalue);
            return number.toString().equals(svalue) ? number : svalue;
        } catch (Exception e) {
            // Reached when parse finds no leading number, so "true" or "FALSE" become Booleans
            // here while "yes" falls through as text.
            if ("0".equals(svalue) || "FALSE".equalsIgnoreCase(svalue)) {
                return Boolean.FALSE;
            }
            if ("1".equals(svalue) || "TRUE".equalsIgnoreCase(svalue)) {
                return Boolean.TRUE;
            }

            return svalue;
        }
    }
    
    /**
     * The map is filled on the first call and reused afterwards; a failed load leaves an empty map
     * cached.
     */
    private Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<>();
            final Properties source = internal_getProperties();
            for (Object k : source.keySet()) {
            	String key = k.toString();
                properties.put(key, parseValue(source.get(key)));
            }
        }
    	return properties;
    }
    
    @Override
    public PropertyContainer getProvidedConfiguration() {
        return new ConfigurationMap(getProperties());
    }

    /**
     * Advertises domain as the only key this provider supplies by default.
     */
    public Set<String> getDefaultProvidedKeys() {
        return Collections.singleton("domain");
    }    
    
    @Override
    public List<RemoteConfigProvider> remoteProviders() {
        // Both servers are rebuilt on each call, in DSN1 then DSN2 order; the call throws if
        // either one lacks host, user or pwd.
        return Arrays.asList(getServer(Remote.DSN1), getServer(Remote.DSN2));
    }
 
    @Override
    public String domain() {
        // Returns null when the key is absent. A name that parseValue made a number is given as text.
        return getProvidedConfiguration().getValue("domain", String.class).orElse(null);
    }
}
