/*
 * Stops a catalog server by launching a stop client process, which is either the stop script in
 * the task working directory or the running JVM's java binary with a main class, aimed at the
 * catalog server's host and client port. runTask checks the argument count and stores the
 * arguments through the base class. It then parses them, builds the command line from the catalog
 * server's configured info, and waits on the process for a configured timeout. Any exit code other
 * than 0, including a failed launch, ends in a logged CliException.
 */
package zero.wxs.context.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.Process;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.wxs.og.WXSConfig;

@SuppressWarnings("deprecation")
public class StopCatalogServer extends WXSServerTask
{
	private static final String CLASS_NAME = StopCatalogServer.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	@Override
	public String getCommand()
	{
		return "stopCatalogServer";
	}

	@Override
	public void runTask(List<String> argList) throws CliException
	{
		//stopCatalogServer <catalogServerName>
		if (argList.size() < 1 ){
			throw new CliException("StopContainerServer must supply at least 1 arguments: <catalogServerName>");
		}
		super.runTask(argList);
		
		int exitCode = -1;
		// This reads the args field, which super.runTask has just set, so the super call must come
		// before this line.
		this.serverName = args.get(0);
		
		//parse
        List<String> validOptions = new ArrayList<String>();
        validOptions.add("serverName");
        // The parser accepts one unnamed argument plus a serverName option. The returned parser is
        // not kept, so this call only matters for any CliException that parsing throws.
        getParser(argList, validOptions, 1);		
		String taskWorkingDir = getTaskWorkingDir();
		
		boolean useScripts = WXSConfig.useScripts();
		
		String processWorkingDir = getTaskWorkingDir();
		// The working directory is null when no install directory is configured. Then no process
		// is launched, exitCode stays -1 and the task fails below.
		if (processWorkingDir != null)
		{
			String startupCmdPath = null;
			if (useScripts)
				startupCmdPath = getStopScriptPath(processWorkingDir);
			else
				startupCmdPath = System.getProperty("java.home") + "/bin/java";

            Map<String, String> catInfo =  WXSConfig.getCatalogServerInfo(argList.get(0));
			String[] commandLineArgs = this.generateCommandLineArgs(catInfo);
			
			try {
				p = this.createProcess(startupCmdPath, processWorkingDir, commandLineArgs, useScripts);
				try {
					int timeout = ((Long)GlobalContext.zget("/config/wxs/stopCatalogTimeout")).intValue();
					// useScripts also serves as the foreground flag. With scripts, the script's
					// real exit code is returned. Without scripts, the java process runs detached
					// and wasTaskSuccessful decides the result, which here yields 0.
					exitCode = this.checkProcess(taskWorkingDir, p, timeout, useScripts);
				} catch (ProcessOpException e) {
					e.printStackTrace();
				}
				
			} catch (ProcessOpException e) {
				e.printStackTrace();
			}
		}

		if (exitCode != 0)
		{
			String errMsg = "Error stopping catalog server";
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", errMsg);
			throw new CliException(errMsg);
		}
	}
	
	@Override
	protected List<String> getTaskSpecificArgs(Map<String, String> catalogServerInfoMap) {
		List<String> taskArgs = new ArrayList<String>();
		
//		For launching server locally:
//		-bootstrap <hostName>:<clientPort>
		
		taskArgs.add("-bootstrap");
		// For example, hostName "h" and clientPort "2809" give the pair "-bootstrap", "h:2809",
		// which is appended after the server name.
		taskArgs.add(catalogServerInfoMap.get("hostName") + ":" + catalogServerInfoMap.get("clientPort"));
		
		return taskArgs;
	}

	@Override
	protected boolean wasTaskSuccessful(String taskWorkingDir, Process process, long timeoutMilliSec)
	{
		return true;
	}

	@Override
	protected String getServerPropertiesFileName() {
		// Returning null means no -serverProps arguments are added and no properties are loaded.
		return null;
	}

	@Override
	protected List<String> getTaskSpecificClasspath() {
		// Returning null adds no entries after the configured server classpath.
		return null;
	}

	@Override
	protected String getMainClass() {
		// This main class is used only when java is launched directly without scripts, through
		// getNonScriptLaunchArgs.
		return "com.ibm.ws.objectgrid.StopServerClient";
	}
}
