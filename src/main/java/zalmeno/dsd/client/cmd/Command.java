/*
 * Contract for a subcommand: its name and its run against a configurator.
 */
package zalmeno.dsd.client.cmd;

import zalmeno.dsd.core.LocalConfigurationProvider;

public interface Command {

    void execute(LocalConfigurationProvider lcp);

    String getCommand();
}
