package zero.cli.tasks.commands;

import java.util.List;

import zero.cli.tasks.CliException;

/**
 * A task the launcher runs by its command name: ./app &lt;command&gt; args... The tasks are listed in
 * META-INF/services/zero.cli.tasks.commands.ZeroBaseTask.
 */
public abstract class ZeroBaseTask {

    public abstract String getCommand();

    public abstract void runTask(List<String> args) throws CliException;
}
