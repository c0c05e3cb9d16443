/*
 * Holds the global connection options parsed by JCommander and dispatches to one of the subcommand
 * objects. execute handles help and version first. It then builds the connection configuration,
 * either from a config file or from host plus credentials. Finally it runs the command whose name
 * matches the parsed subcommand, ignoring case. With neither connection source the command
 * receives a null configurator, and with no subcommand or an unknown one nothing runs.
 */
package zalmeno.dsd.client.cmd;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.converters.PathConverter;

import zalmeno.dsd.client.cmd.commands.CommandAddUser;
import zalmeno.dsd.client.cmd.commands.CommandChngPwdUser;
import zalmeno.dsd.client.cmd.commands.CommandChngUserroles;
import zalmeno.dsd.client.cmd.commands.CommandCreateDomain;
import zalmeno.dsd.client.cmd.commands.CommandDelete;
import zalmeno.dsd.client.cmd.commands.CommandEditDomain;
import zalmeno.dsd.client.cmd.commands.CommandGenerate;
import zalmeno.dsd.client.cmd.commands.CommandGet;
import zalmeno.dsd.client.cmd.commands.CommandGetUser;
import zalmeno.dsd.client.config.FilePropertiesConfigurationProvider;
import zalmeno.dsd.client.config.RemoteConfigProvider;
import zalmeno.dsd.core.LocalConfigurationProvider;

import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Options take the form name=value, for example --port=8443.
 */
@Parameters( separators = "=" )
public class CommandLineExecutor {

	@Parameter(names= {"--help", "?"}, help = true)
	private boolean help;

	@Parameter(names={"remote", "server", "--host"}, description = "URL of remote server")
	private String remote;

	@Parameter(names={"proxy", "--proxy"}, description = "URL of proxy server")
	private String proxy = null ;

	@Parameter(names = "--proxyPort", description = "Port of proxy server")
	private Integer proxyPort;

	@Parameter(names = "--proxyUser", description = "username of proxy server")
	private String proxyUsername;

	@Parameter(names = "--proxyPassword", password = true, description = "Specify a Proxy password", echoInput = false)
	private String proxyPassword = null;


	/**
	 * Only consulted when --secure is absent; see the useSSL choice in execute.
	 */
	@Parameter(names = "--nosecure", description = "No SSL connection ")
	private boolean nosecure = false;

	@Parameter(names = "--secure", description = "Force SSL connection ")
	private boolean secure = false;

	@Parameter(names = { "--config", "-c", "-f"}, converter = PathConverter.class, description = "Specify config filename")
	private Path configFile = null;

	@Parameter(names = {"--username", "-u"}, description = "Specify a connection username ")
	private String username = null;

	@Parameter(names = {"--password", "-p"}, password = true, description = "Specify a Connection password", echoInput = false)
	private String password = null;

	@Parameter(names = "--port", description = "Specify a port")
	private Integer port = null;

	@Parameter(names = "--version", description = "Software version ")
	private boolean version = false;

	/**
	 * The names returned by getCommand are all distinct, so at most one entry matches the parsed
	 * subcommand.
	 */
	private Command[] commands = new Command[]  {
			new CommandGet(),
			new CommandCreateDomain(),
			new CommandEditDomain(),
			new CommandDelete(),
			new CommandAddUser(),
            new CommandGetUser(),
            new CommandChngPwdUser(),
            new CommandChngUserroles(),
			new CommandGenerate()
	} ;

	/**
	 * Contains commands class specifications.
	 *
	 * @return the available commands
	 */
	public Command[] getCommands() {
		// Returns the array itself, so a caller's changes to it affect what execute searches.
		return commands;
	}

	/**
	 * Runs the command parsed by the commander.
	 *
	 * @param commander parsed command line
	 */
	public void execute(JCommander commander) {
		// Help wins over every other option, including --version.
		if(help) {
			commander.usage();
			return;
		}
		if(version) {
			// getImplementationVersion reads the package's manifest entry and returns null when
			// none is declared, which prints Version null.
			System.out.println("Version " + getClass().getPackage().getImplementationVersion());
			return;
		}
		// A missing subcommand becomes an empty string, which matches no command name.
		String parsedCommand = Optional.ofNullable(commander.getParsedCommand()).orElse("").toUpperCase();


		boolean useSSL = true;
		if(!secure)
			useSSL = !nosecure;

		LocalConfigurationProvider localConfigurator = null;

		// A config file takes precedence over any host and credentials given on the line, and only
		// the first remote provider it yields is used.
		if(configFile!=null){
			// The commands reach the server that the file's dsn1.* keys name.
			localConfigurator = new FilePropertiesConfigurationProvider(getConfigFile()).remoteProviders().get(0);
		} else	if( remote!=null && username!=null && password!=null){
			// This path needs all three of host, username and password; the provider is named DSN.
			RemoteConfigProvider.Builder remoteBuilder = RemoteConfigProvider.create("DSN")
					.host(remote)
					.username(username)
					.password(password)
					.useSSL(useSSL);
			// Without --port no port is set on the builder.
			if(port!=null)
				remoteBuilder.port(port);
			// The proxy port and proxy credentials are passed as given, so they may be null when
			// only --proxy is supplied.
			if(proxy!=null )
				remoteBuilder.proxyAddress(proxy)
						.proxyPort(proxyPort)
						.proxyAuthentication(proxyUsername, proxyPassword);
			localConfigurator = remoteBuilder.build();
		}

		// Because the match uses equalsIgnoreCase, the name selects its command in any letter
		// case, and the earlier toUpperCase does not affect matching.
		Optional<Command> command = Stream.of(commands)
				.filter(cmd -> cmd.getCommand().equalsIgnoreCase(parsedCommand))
				.findFirst();

		if(command.isPresent()){
			command.get().execute(localConfigurator);
		}
	}


	/**
	 * Get the value of help.
	 * 
	 * @return the help . 	<br/>
	 */

	public boolean isHelp() {
		return help;
	}
	
	/**
     * Get the value of configFile.
     * 
	 * @return the configFile . 	<br/>
	 */
	
	public Path getConfigFile() {
		return configFile;
	}


}
