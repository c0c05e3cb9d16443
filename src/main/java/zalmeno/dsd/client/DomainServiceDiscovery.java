/*
 * Wires a CacheProvider to a single-thread scheduler that refreshes it, and shuts that scheduler
 * down on close. Bootstrap builds the provider, registers the observer, then installs the refresh
 * job. main is a separate command-line entry that registers each command of a CommandLineExecutor
 * with JCommander, parses the arguments and runs the chosen command.
 */
package zalmeno.dsd.client;

import com.beust.jcommander.JCommander;

import zalmeno.dsd.client.cache.CacheProvider;
import zalmeno.dsd.client.cmd.Command;
import zalmeno.dsd.client.cmd.CommandLineExecutor;
import zalmeno.dsd.core.DomainProvider;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DomainServiceDiscovery implements Closeable {

	private ScheduledExecutorService scheduler = null;

	/**
	 * Crea un CacheProvider realizzando il bootstrap
	 */
	public DomainProvider bootstrap(Observer observer, List<String> defaultDomains, LocalConfigurationProvider... configurators) throws SecurityException, Exception {		
	
		CacheProvider cacheProvider = new CacheProvider(defaultDomains, configurators);
		
		// Registered before the job is installed, so it is in place for the first update that
		// installCacheUpdaterJob runs at once.
		if (observer !=null) cacheProvider.addObserver(observer);
		
		// Each call stores a new scheduler here, and close shuts down only the one stored last.
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		
		cacheProvider.installCacheUpdaterJob(this.scheduler);
		
		return cacheProvider;
	}

	public DomainProvider bootstrap(LocalConfigurationProvider... configurators) throws SecurityException, Exception {
		return bootstrap(null, new ArrayList<>(), configurators);
	}
	
	public static void main(String[] args) {
		// Set before the first logger call, since the simple logger reads these properties when it
		// initializes.
		System.setProperty("org.slf4j.simpleLogger.showThreadName", Boolean.FALSE.toString());
		System.setProperty("org.slf4j.simpleLogger.showLogName", Boolean.FALSE.toString());
		Log.logger().info("Starts DSD.");
		System.out.println("Domain Service Discovery");
		// With no arguments the help option is parsed instead.
		if (args.length == 0) args = new String[] {"--help"};

		CommandLineExecutor commandLineExecutor = new CommandLineExecutor();

		JCommander.Builder builder = JCommander
				.newBuilder()
				.addObject(commandLineExecutor);

		for (Command c : commandLineExecutor.getCommands()) { 
			builder.addCommand(c.getCommand(),c);
		}

		JCommander commander = builder.build();
		commander.setProgramName("DSD");
		commander.parse(args);
		commandLineExecutor.execute(commander);
		
	}

	@Override
	public void close() throws IOException {
		// shutdown accepts no new runs; the field is cleared in finally so a second close does
		// nothing.
		if (scheduler != null)
		try {
			scheduler.shutdown();
		} catch (SecurityException e) {
			Log.logger().error("Impossibile effettuare lo shutdown dello scheduler",e);
		} finally { scheduler=null;}
	}



}
