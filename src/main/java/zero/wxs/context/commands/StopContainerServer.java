package zero.wxs.context.commands;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

/**
 * Stops a container server through the catalog service endpoint of the named catalog server; in
 * direct java mode the result is read from the task log.
 */
@SuppressWarnings("deprecation")
public class StopContainerServer extends WXSServerTask
{
	private static final String CLASS_NAME = StopContainerServer.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	@Override
	public String getCommand()
	{
		return "stopContainerServer";
	}

	@Override
	public void runTask(List<String> argList) throws CliException
	{
		super.runTask(argList);
		
		int exitCode = -1;
		
		String taskWorkingDir = getTaskWorkingDir();
		
		boolean useScripts = WXSConfig.useScripts();

        String catalogServerName = null;
        String containerServerName = null;
		//StopContainerServer catServerName containerServerName
		if (argList.size() < 2 ){
			throw new CliException("StopContainerServer must supply at least two arguments: <catalogServerName> <containerServerName");
		} else {
            //process StopContainerServer catServerName containerServerName
            catalogServerName = argList.get(0);
            containerServerName = argList.get(1);
            // Arguments after the two names are parsed as options; -workingDirectory overrides
            // where the task log is written.
            if (argList.size() > 2) {
                //process StopContainerServer containerServerName [-workingDirectory] [workingDirPath][]
                ArgParser pMap = new ArgParser(argList.subList(2, argList.size()));
                pMap.parseArgs();
                super.processWorkingDirectory = pMap.getArg("-workingDirectory");
            }
        }

        // Must be set before generateCommandLineArgs and createProcess: the server name is the
        // first server argument and part of the log directory name.
        this.serverName = containerServerName;
		
		String processWorkingDir = getTaskWorkingDir();
		if (processWorkingDir != null)
		{
            String startupCmdPath = null;
            if (useScripts)
                startupCmdPath = getStopScriptPath(processWorkingDir);
            else
                startupCmdPath = System.getProperty("java.home") + "/bin/java";

            Map<String, String> catInfo =  WXSConfig.getCatalogServerInfo(catalogServerName);
            catInfo.put("containerName", containerServerName);
			String[] commandLineArgs = this.generateCommandLineArgs(catInfo);
            try {
				p = this.createProcess(startupCmdPath, processWorkingDir, commandLineArgs, useScripts);
				try {
					// The value is in milliseconds and must be stored as a Long.
					int timeout = ((Long)GlobalContext.zget("/config/wxs/stopContainerTimeout")).intValue();
					exitCode = this.checkProcess(taskWorkingDir, p, timeout, useScripts);
				} catch (ProcessOpException e) {
					e.printStackTrace();
				}
				
			} catch (ProcessOpException e) {
				e.printStackTrace();
			}
		}

		// exitCode stays -1 when no install directory is configured or the launch throws.
		if (exitCode != 0)
		{
			String errMsg = "Error stoping containerServer";
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", errMsg);
			throw new CliException(errMsg);
		}
	}
	
	@Override
	protected List<String> getTaskSpecificArgs(Map<String, String> catalogServerInfo)
	{
		List<String> taskArgs = new ArrayList<String>();
		
//		For local:
//		-catalogServiceEndPoints "localhost:1099"
		String orb_port = catalogServerInfo.get("orbPort");
		String host_name = catalogServerInfo.get("hostName") ;
			
		taskArgs.add("-catalogServiceEndPoints");
		// Example: hostName "localhost" and orbPort "1099" give "localhost:1099".
		taskArgs.add(host_name + ":" + orb_port);
		
		return taskArgs;
	}

	/**
	 * Polls the task log for a shutdown message until a known code appears, the process ends with
	 * no unread output, or the timeout elapses; the timeout and the end of the process both count
	 * as failure.
	 */
	@Override
	protected boolean wasTaskSuccessful(String processWorkingDir, Process process, long timeout)
	{
		boolean success = false;
		
		// Look for one of the following text strings
		// 
		// Success:
		// CWOBJ2512I: The ObjectGrid server <serverName> has shut down
		//
		// Could not find invalid...
		// CWOBJ0006W: The supplied input argument is not recognized and will not be used: -catalogServiceEndPoints
		// "localhost:1099"
		//
		// CWOBJ2515E: The Java process could not be stopped because it was not running.

		String failedStr = "CWOBJ0006W";
		String failedStr2 = "CWOBJ2515E";
		String successStr = "CWOBJ2512I";

		BufferedReader br = null;

		try {
			getProcessWorkingDir();
			
			// taskLogPath is set by createProcess, which deleted the old file, so messages from a
			// previous run are not matched. A log that does not exist yet throws an IOException,
			// rethrown below as unchecked.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(this.taskLogPath));
			br = new BufferedReader(isr);

			boolean done = false;
			String line = null;
			long startTime = System.currentTimeMillis();
			
			while (!done)
			{
				long curTime = System.currentTimeMillis();
				
				if (((curTime - startTime) < timeout))
				{
					// time is not up
					if (br.ready())
					{
						line = br.readLine();
						if (line != null)
						{
							//  CWOBJ0006W: The supplied input argument is not recognized and
							//  will not be used: -catalogServiceEndPoints
							if ((line.indexOf(failedStr) != -1) || (line.equals(INVALID_ARGS)) ||
									(line.indexOf(failedStr2) != -1))
							{
								// flag failure
								done = true;
								success = false;
							}
							else if ((line.indexOf(successStr) != -1))
							{
								done = true;
								success = true;
							}
						}
					} else { // br.ready() == false
						// In case something happened which does not allow process output redirection
						try {
							// The timeout is only checked once per loop pass, so the wait can run
							// about a second past it.
							Thread.sleep(1000);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						// As per BufferedReader apis, a direct call to br.ready is most reliable.  Even
						// when it's false.
						if (!br.ready()){
							// If process died for some reason...abort.
							try {
								// The process exit is checked only when no output is pending, so a
								// success line written just before exit is still read.
								if (!process.isAlive())
								{
									done = true;
									success = false;
								}
							} catch (IllegalThreadStateException e) {
								// process is still alive, no need to throw this.
							} catch (ProcessOpException e) {
								e.printStackTrace();
							}
						}
					}
				} else { // (curTime - startTime) >= timeout) 
					// timeout has expired
					done = true;
					success = false;
				}
			}
			
			
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		} finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
		}

		return success;
		
	}

	@Override
	protected String getServerPropertiesFileName() {
		return null;
	}
	
	@Override
	protected String getMainClass() {
		return "com.ibm.ws.objectgrid.StopServerClient";
	}

	@Override
	protected List<String> getTaskSpecificClasspath() {
		return null;
	}
}
