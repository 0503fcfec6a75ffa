package zero.wxs.context.commands;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import zero.management.nativ.process.Process;
import zero.management.nativ.process.exception.ProcessOpException;

/**
 * Base for start tasks: the server runs the InitializationService main class, and success is the
 * CWOBJ1001 message in the task log.
 */
@SuppressWarnings("deprecation")
public abstract class WXSServerStartTask extends WXSServerTask
{
	@Override
	protected boolean wasTaskSuccessful(String processWorkingDir, Process process, long timeout)
	{
		boolean success = false;
		
		// Look for one of the following text strings
		// 
		// Success:
		// CWOBJ1001: ObjectGrid Server [ContainerServer1] is open for e-business

		// Could not find invalid...
		// CWOBJ0006W: The supplied input argument is not recognized and will not be used: input
		// CWOBJ0902W: Closing input stream as end of file encountered. 
		

		String failedStr = "CWOBJ0006W";
		// An end-of-file on the server's input stream counts as a failed start.
		String failedStr2 = "CWOBJ0902W";
		String successStr = "CWOBJ1001";

		BufferedReader br = null;

		try {
			getProcessWorkingDir();
			
			// createProcess deleted this file before launch, so only this run's output is scanned;
			// if it does not exist yet the IOException is rethrown as unchecked.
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
//							CWOBJ0006W: The supplied input argument is not recognized and
//							will not be used: -catalogServiceEndPoints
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
							// The timeout is only checked once per loop pass, so the wait can
							// overrun by about a second.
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
								// The exit is only checked when no output is pending, so lines
								// already written are read first.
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
	protected String getMainClass()
	{
		return "com.ibm.ws.objectgrid.InitializationService";
	}

	@Override
	protected String getServerPropertiesFileName()
	{
		return null;
	}

	@Override
	protected List<String> getTaskSpecificArgs(Map<String, String> catalogServerInfo)
	{
		return null;
	}

	@Override
	protected List<String> getTaskSpecificClasspath() {
		return null;
	}

	@Override
	public String getCommand() {
		// This value forms part of the task log directory in createProcess, e.g. "server1_null"
		// when not overridden.
		return null;
	}

}
