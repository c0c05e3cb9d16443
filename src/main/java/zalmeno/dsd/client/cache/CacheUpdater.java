/*
 * Refreshes the provider's cached domain properties from remote servers. update walks every domain
 * the CacheProvider reports, skips a domain whose ttl has not elapsed according to the shared run
 * counter, and otherwise tries the servers in Server enum order until one answers. A non-empty
 * property set that comes back is written to the cache as PROVIDED data. updateDomain does the
 * same for one named domain without the ttl check. run advances the static counter and then calls
 * update, so the counter is shared by all instances.
 */
package zalmeno.dsd.client.cache;

import zalmeno.dsd.core.Domain;
import zalmeno.dsd.core.Log;
import zalmeno.dsd.core.PropertyContainer;
import zalmeno.dsd.core.http.RESTClient;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

public class CacheUpdater implements Runnable{

    /**
     * The provider that lists domains, holds the cached ttl, hands out a remote provider per
     * server and receives the fetched properties.
     */
    private CacheProvider instance = null;
    /**
     * Counts run calls modulo 1440; being static, every CacheUpdater reads and advances the same
     * value.
     */
    static int execution = 0;

    public CacheUpdater(CacheProvider provider){
        this.instance = provider;
    }


    public void update(){
        // Holding this updater's monitor keeps two update calls on the same instance from
        // interleaving their fetches and cache writes.
        synchronized (this){
            Map<String, Queue<CacheProvider.Server>> map = new LinkedHashMap<>();
            Log.logger().info("Cache update");
            Set<String> availableDomains = instance.availableDomains();
            // With no domains the method returns before dump is called.
            if(availableDomains.isEmpty())
                return;
            // Each domain gets its own fresh queue of all servers, so failures on one domain do
            // not shorten another domain's list.
            availableDomains.forEach(s->{
                // queue all servers for each domain
                map.putIfAbsent(s, new LinkedList<>(Arrays.asList(CacheProvider.Server.values())));
            });

            // try other routes. try again later
            for (String domainName : availableDomains) {
                // Set once a server answers, even with an empty property set, so no further server
                // is tried; a not-found or any other exception leaves it false and the next server
                // is polled.
                boolean success = false;

                // 1. get default server and first server
                CacheProvider.Server  domainServer;
                // 2. while domain servers queue is not empty
                while((domainServer=map.get(domainName).poll())!=null && !success ){
                    String domainNameOut = "["+domainName+"] ";
                    // The ttl is read from the cached properties, which cacheUpdate below fills,
                    // so a fetched domain that had no ttl is checked against 1440 on later runs.
                    Object ttlValue = instance.getDomainProperties(domainName).getValue("ttl");
                    int ttl = 0;
                    try{
                        // A missing ttl makes toString throw and a non-numeric one makes valueOf
                        // throw; both are caught and treated as 0, which means refresh on every
                        // run.
                        ttl = Integer.valueOf(ttlValue.toString());
                    }catch (Throwable t){
                        ttl = 0;
                    }
                    // Refresh happens when the counter is 0 or a multiple of ttl. Example: ttl 60
                    // refreshes at counter 0, 60 and 120 and skips at 61. A skip moves on to the
                    // next queued server, which meets the same check, so a skipped domain stays
                    // unrefreshed for the whole run.
                    if(execution>= 1 && ttl>=1 && execution % ttl != 0)
                        continue;

                    Domain.empty(domainName);
                    Log.logger().debug(domainNameOut+ " Try Server " +domainServer.name());
                    try{
                        PropertyContainer domainProperties = instance.getRemoteProvider(domainServer).getDomainProperties(domainName);

                        Log.logger().debug(domainNameOut+domainServer.name()+"  keys: " + domainProperties.keySet().stream().collect(Collectors.joining(",")) );
                        // An empty answer still counts as success below but leaves the cache
                        // untouched.
                        if(!domainProperties.keySet().isEmpty()){
                            Log.logger().debug("fill cache with keys: "+"["+domainProperties.keySet().stream().collect(Collectors.joining(","))+"]");
                            if(domainProperties.getValue("ttl")==null){
                                domainProperties.setValue("ttl", 1440); // enforce 1 day for don't have timed out
                            }
                            instance.cacheUpdate(CacheProvider.CacheType.PROVIDED, domainName, domainProperties);
                        }
                        success = true;
                    } catch (RESTClient.NotFoundException e404){
                        Log.logger().warn(domainNameOut+" Not found in "+domainServer.name());
                    } catch (Exception e1) {
                        Log.logger().error(
                                domainNameOut+domainServer.name() + " Error: '" + e1.getMessage()+"' cause: '"+ (e1.getCause()!=null?e1.getCause().getMessage():"") +"'",
                                e1);
                    }
                }
            }
            // Runs once per update, after every domain has been tried, whatever each domain's
            // outcome.
            instance.dump();
        }
    }

    /**
     * Refreshes one domain on demand: there is no ttl gate and no dump afterwards, and a name
     * missing from availableDomains is ignored without any message.
     */
    public void updateDomain(String domain){
        Set<String> availableDomains = instance.availableDomains();
        if(availableDomains.isEmpty())
            return;

        if(availableDomains.contains(domain)){

            Queue<CacheProvider.Server> servers = new LinkedList<>(Arrays.asList(CacheProvider.Server.values()));

            // try other routes. try again later
            boolean success = false;

            // 1. get default server and first server
            CacheProvider.Server  domainServer;
            // 2. while domain servers queue is not empty
            while((domainServer=servers.poll())!=null && !success ){
                String domainNameOut = "["+domain+"] ";
                Domain.empty(domain);
                Log.logger().debug(domainNameOut+ " Try Server " +domainServer.name());
                try{
                    PropertyContainer domainProperties = instance.getRemoteProvider(domainServer).getDomainProperties(domain);

                    Log.logger().debug(domainNameOut+domainServer.name()+"  keys: " + domainProperties.keySet().stream().collect(Collectors.joining(",")) );
                    if(!domainProperties.keySet().isEmpty()){
                        Log.logger().debug("fill cache with keys: "+"["+domainProperties.keySet().stream().collect(Collectors.joining(","))+"]");
                        if(domainProperties.getValue("ttl")==null){
                            domainProperties.setValue("ttl", 1440); // enforce 1 day for don't have timed out
                        }
                        instance.cacheUpdate(CacheProvider.CacheType.PROVIDED, domain, domainProperties);
                    }
                    success = true;
                } catch (RESTClient.NotFoundException e404){
                    Log.logger().warn(domainNameOut+" Not found in "+domainServer.name());
                } catch (Exception e1) {
                    Log.logger().error(
                            domainNameOut+domainServer.name() + " Error: '" + e1.getMessage()+"' cause: '"+ (e1.getCause()!=null?e1.getCause().getMessage():"") +"'",
                            e1);
                }
            }

        }

    }

    @Override
    public void run() {
        // The counter is bumped before update, so the first run sees 1 and skips any domain whose
        // cached ttl is above 1. Wrapping at 1440 makes run 1440 see 0, which refreshes every
        // domain regardless of ttl.
        execution++;
        execution %= 1440;
        update();
    }
}
