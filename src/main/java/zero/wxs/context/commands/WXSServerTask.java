/*
 * Shared base for tasks that run a server command as a native process. Subclasses supply the main
 * class, task arguments, extra classpath, properties file name and a success check.
 * generateCommandLineArgs assembles the command, createProcess launches it, and checkProcess or
 * launchProcess turn the outcome into an exit code. runTask must store the arguments and
 * serverName must be set before generateCommandLineArgs and createProcess, because both use the
 * name. Field p keeps the last created process for waitForProcessExit, getProcessExitCode and
 * getPid.
 */
package zero.wxs.context.commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.Process;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.nativ.process.exception.ProcessStillActiveException;
import zero.wxs.og.WXSConfig;

@SuppressWarnings("deprecation")
public abstract class WXSServerTask extends ZeroBaseTask
{
	private static final String CLASS_NAME = WXSServerTask.class.getName();
	public static final String JAVA_HOME_ENV = "JAVA_HOME=";
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Subclass log scanners treat a log line equal to this string as a failure.
	 */
	public static final String INVALID_ARGS = "launcherInvalidArgs";
	
	protected String serverName = null;
	protected Properties serverProps = null;
	protected Process p = null;
	protected List<String> args = null;
	protected String taskLogPath = null;
	/**
	 * An explicit working directory, such as one given through a -workingDirectory option. It
	 * takes precedence in getProcessWorkingDir.
	 */
	protected String processWorkingDirectory = null;
	
	/**
	 * Clears the per-run results before running again. processWorkingDirectory is kept, and args
	 * is replaced by runTask.
	 */
	public void rerunTask(List<String> args) throws CliException
	{
		serverName = null;
		serverProps = null;
		p = null;
		taskLogPath = null;
		this.runTask(args);
	}
	
	public void runTask(List<String> args) throws CliException
	{
		this.args = args;
	}
	
	/**
	 * Resolves to <install>/ObjectGrid/bin, or to null when no install directory is configured.
	 * Callers treat null as nothing to launch.
	 */
	protected String getTaskWorkingDir()
	{
		String workingDirStr = null;

		String wxsIntallDir = WXSConfig.getWXSIntallDir();
		if (wxsIntallDir != null)
		{
			workingDirStr = wxsIntallDir + File.separator + "ObjectGrid" + File.separator + "bin";
		}
		
		return workingDirStr;
	}
	
	/**
	 * Precedence is the explicit field first, then the "workingDirectory" property, then the task
	 * working dir. The property only exists after getServerProperties has loaded serverProps.
	 */
	protected String getProcessWorkingDir()
	{
        String dirPath = this.processWorkingDirectory;
        if (dirPath == null && serverProps != null)
            dirPath = serverProps.getProperty("workingDirectory");
        if (dirPath == null)
            dirPath = this.getTaskWorkingDir();
		return dirPath;
	}
	
	protected String getStartScriptPath(String processWorkingDir)
	{
		String launchScriptStr = null;
		
		if (processWorkingDir != null)
		{
			String launchScriptPath = processWorkingDir + File.separator + "startOgServer.";
			
			// A '/' separator selects the .sh script and any other separator selects the .bat
			// script. A null directory yields null.
			if (File.separatorChar == '/')
				launchScriptStr = launchScriptPath + "sh";
			else
				launchScriptStr = launchScriptPath + "bat";
		}
		
		return launchScriptStr;
	}
	
	protected String getStopScriptPath(String processWorkingDir)
	{
		String stopScriptStr = null;
		
		if (processWorkingDir != null)
		{
			String stopScriptPath = processWorkingDir + File.separator + "stopOgServer.";
			
			if (File.separatorChar == '/')
				stopScriptStr = stopScriptPath + "sh";
			else
				stopScriptStr = stopScriptPath + "bat";
		}
		
		return stopScriptStr;
	}
	
	/**
	 * Returns null when the file does not exist.
	 */
	protected String findPathToFile(String filePathVM)
	{
		String filePathStr = null;	
			
		File filePath = VDirectory.getVFile(filePathVM);
		if (filePath.exists())
		{
			filePathStr = filePath.getAbsolutePath();
		}
		
		return filePathStr;
	}
	
	protected CommandLine getParser(List<String> argsList, List<String> validParamsList, int numUnNamedArgs) throws CliException
	{
		//parse 
        CommandLine parser = new CommandLine();
        parser.setValidOptions(validParamsList, numUnNamedArgs);
        parser.parse(argsList);  
		
		return parser;
	}
	
	/**
	 * Argument order is JVM arguments (classpath, endorsed directory, main class) only when
	 * scripts are not used, then the server name, then -serverProps and its path, then the task
	 * arguments. For example, a stop run with scripts gives [name, -bootstrap, host:port].
	 */
	protected String[] generateCommandLineArgs(Map<String, String> catalogServerInfoMap)
	{
		List<String> commandLineList = new ArrayList<String>();
		
		// Launching without scripts runs java directly, so the JVM arguments come first
		if (!WXSConfig.useScripts())
			commandLineList.addAll(getNonScriptLaunchArgs());
		
		commandLineList.add(serverName);
		
		// Besides building the arguments, this call loads serverProps, which createProcess later
		// reads through getProcessWorkingDir. So this must run before the launch.
		List<String> serverPropsList = this.getServerProperties();
		if((serverPropsList != null) && (serverPropsList.size() > 0))
			commandLineList.addAll(serverPropsList);
		
		List<String> taskArgList = this.getTaskSpecificArgs(catalogServerInfoMap);
		if ((taskArgList != null) && (taskArgList.size() > 0)) {
			commandLineList.addAll(taskArgList);
		}
		
		return commandLineList.toArray(new String[commandLineList.size()]);
	}
	
	/*
	 * Returns a List of task specific jar classpath entries on the VM
	 */
	protected abstract List<String> getTaskSpecificClasspath();

	protected abstract List<String> getTaskSpecificArgs(Map<String, String> catalogServerInfo);

	// Used by concrete subclasses to start server
	protected int launchProcess(String execFilePathStr, String taskWorkingDir, String[] commandLineArgs, boolean isForegroundProcess)
			throws ProcessOpException
	{
		// createProcess also stores the process in p.
		Process process = this.createProcess(execFilePathStr, taskWorkingDir, commandLineArgs, isForegroundProcess);
		int exitCode = -1;
		if (isForegroundProcess)
		{
			process.waitForTermination();
			exitCode = process.getExitCode(); 
		} else { // background process
			// Background launches get a fixed timeout of 1*60*1000 = 60000 ms.
			long timeoutMilliSec = 1*60*1000;
			boolean success = wasTaskSuccessful(taskWorkingDir, process, timeoutMilliSec);
			
			if (success){
				exitCode = 0;
			}
			else
				exitCode = -1;
         }
		return exitCode;
	}
	
	/**
	 * A timeToWait of zero or less waits without limit. A ProcessStillActiveException after a
	 * timed wait is ignored so that isAlive decides the result. With no process or on an error,
	 * the result stays 1.
	 */
	public int waitForProcessExit(int timeToWait)
	{
		// Returns 0 if the process has exited, 1 otherwise.
		int rc = 1;
		if (p != null)
		{
			try {
				if (timeToWait <= 0)
				{
					// Can possibly block
					p.waitForTermination();
				} else {
					try {
						p.waitForTermination(timeToWait);
					} catch (ProcessStillActiveException e) {
						// ignore
					}
				}
				
				rc = p.isAlive() ? 1:0;
			} catch (ProcessOpException e) {
				e.printStackTrace();
			}
		}
		return rc;
	}
	
	public int getProcessExitCode()
	{
		// Returns the exit code once the process has ended, -1 otherwise.
		int exitCode = -1;
		try {
			// The exit code is only read once the process has ended.
			if (p != null && (p.isAlive() == false))
			{	
				exitCode = p.getExitCode();
			}
		} catch (ProcessOpException e) {
			e.printStackTrace();
		}
		return exitCode;
	}
	
	/**
	 * A foreground process is awaited with no limit when timeout is zero or less, and its own exit
	 * code is returned. A background process is judged by wasTaskSuccessful polling its log, so
	 * only 0 or -1 is returned.
	 */
	protected int checkProcess(String taskWorkingDir, Process process, int timeout, boolean isForegroundProcess)
			throws ProcessOpException
	{
		// returns the exit code, or 0/-1 for a background task that succeeded/failed
		int exitCode = -1;
		if (isForegroundProcess)
		{
			if (timeout <= 0)
			{
				// Can possibly block
				process.waitForTermination();
			} else {
				process.waitForTermination(timeout);
			}
			exitCode = process.getExitCode();
		} else { // background process
			// poll for result
			boolean success = wasTaskSuccessful(taskWorkingDir, process, timeout);
			
			if (success)
				exitCode = 0;
			else
				exitCode = -1;
         }
		
		return exitCode;
      }
	
	/**
	 * A foreground process stays attached and shares this process's streams. A background process
	 * is detached and its output goes to a task log that wasTaskSuccessful reads.
	 */
	protected Process createProcess(String execFilePathStr, String taskWorkingDir, String[] commandLineArgs,
                                 boolean isForegroundProcess)
		throws ProcessOpException
  	{
		CreationParams cp = new CreationParams();

		// process exe
		cp.setExecutable(execFilePathStr);
		
		// working dir
		cp.setWorkingDirectory(taskWorkingDir);
		
		// command line args
		cp.setCommandLineArgs(commandLineArgs);
		
		// detach process
		// run server in blocking mode
		if (isForegroundProcess)
		{
			cp.setDetachProcess(false);
			cp.setInheritParentStreams(true);
		} else { // background server
			cp.setDetachProcess(true);
			cp.setInheritParentStreams(false);
			// For example, server "c1" running command "stopCatalogServer" logs to
			// <processWorkingDir>/logs/c1_stopCatalogServer/trace.log.
			String outputFile = getProcessWorkingDir()+File.separator+"logs"+File.separator+this.serverName+"_"+this.getCommand();
			File outFile = new File(outputFile);
			// A failed mkdirs is only logged and the launch still goes ahead.
			if (!outFile.exists()) 
			{
				// attempt to create it
				if (!outFile.mkdirs())
				{
					// flag error
					logger.severe("Error creating directory: " + outFile);
				}
			}
			// taskLogPath, which log scanners open, is set only here, so a background launch must
			// happen before the log is scanned.
			outputFile = outFile.getAbsolutePath()+File.separator+"trace.log";

			// record canonical task log name
			taskLogPath = outputFile;
			// Check so we do not see previous msgs
			File f = new File(outputFile);
			f.delete();
			
			// stdout and stderr both go to the task log
			cp.setStdFileName(1, outputFile);
			cp.setStdFileName(2, outputFile);
		}

        // Make sure JAVA_HOME is set.
        String[] env = ProcessFactory.getEnvUtil().getEnvironment();
		// The environment is passed explicitly, so JAVA_HOME is forced to point at the running
		// JVM.
		env = addJavaHome(env);

		cp.setEnvironment(env);
		//Log command line
		if (logger.isLoggable(Level.INFO))
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "launchProcess", "launching process with " + cp);

		Process process = ProcessFactory.create(cp);
		// Record the process for waitForProcessExit, getProcessExitCode and getPid.
		p = process;
		return process;
	}
	
	protected abstract boolean wasTaskSuccessful(String processWorkingDir, Process process, long timeout);

	/**
	 * The name match ignores case. The first match is overwritten in the given array, which is
	 * then returned. With no match, a copy one longer is returned; for example, ["PATH=x"] becomes
	 * ["PATH=x", "JAVA_HOME=<java.home>"].
	 */
	protected String[] addJavaHome(String[] env){
		String javaHome = System.getProperty("java.home");
		for (int i=0; i<env.length; i++) {
			if (env[i].toUpperCase().startsWith(JAVA_HOME_ENV)) {
				env[i] = JAVA_HOME_ENV + javaHome;
				return env;
			}
		}
		
		String[] tmpEnv = new String[env.length + 1];
		System.arraycopy(env, 0, tmpEnv, 0, env.length);
		tmpEnv[tmpEnv.length - 1] = JAVA_HOME_ENV + javaHome;
		return tmpEnv;	
	}
	
	/**
	 * Each classpath entry is followed by the path separator, trailing one included; for example,
	 * [a.jar, b.jar] on Unix gives "a.jar:b.jar:". Task-specific entries are added only when the
	 * server classpath is non-empty. The endorsed directory and main class are always added.
	 */
	protected List<String> getNonScriptLaunchArgs()
	{
		List<String> commandLineList = new ArrayList<String>();
		List<String> classPathList = WXSConfig.getServerClasspath();

		if ((classPathList != null) && (classPathList.size() > 0)) {
			commandLineList.add("-classpath");
			StringBuilder sBuf = new StringBuilder();
			for (String classPath : classPathList)
			{
				sBuf.append(classPath);
				sBuf.append(File.pathSeparatorChar);
			}
			// Append task specific classpath
			classPathList = getTaskSpecificClasspath();
			if ((classPathList != null) && (classPathList.size() > 0)) {
				for (String classPath : classPathList) {
					sBuf.append(classPath);
					sBuf.append(File.pathSeparatorChar);
				}
			}

			commandLineList.add(sBuf.toString());
		}

		commandLineList.add(WXSConfig.getEndorsedDirectory());
		commandLineList.add(getMainClass());
		
		return commandLineList;
	}

	protected abstract String getMainClass();
	
	/**
	 * Returns an empty list when there is no file name or the file is unreadable. Load errors are
	 * printed and the -serverProps pair is still returned.
	 */
	protected List<String> getServerProperties()
	{
        List<String> serverPropsList = new ArrayList<String>();

		String propsPath = this.getServerPropertiesFileName();
		if (propsPath != null)
		{

			File propsFile = VDirectory.getVFile(propsPath);
			if (propsFile != null && propsFile.canRead())
			{

                serverPropsList.add("-serverProps");
                serverPropsList.add(propsFile.getAbsolutePath());

				serverProps = new Properties();
				FileInputStream fis = null;

				try {
					fis = new FileInputStream(propsFile);
					serverProps.load(fis);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return serverPropsList;
	}

	
	protected abstract String getServerPropertiesFileName();
	
	public String getServerName(){
		return this.serverName;
	}
	
	public int getPid()
	{
		int pidI = -1;
		try {
			// Stays -1 before any launch (p is null) and for an id that is no number.
			if (p != null) {
				String pid = p.id();
				pidI = Integer.parseInt(pid);
			}
		} catch (ProcessOpException e)
		{
			e.printStackTrace();
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		}

		return pidI;
	}
	
	/**
	 * Returns the list stored by the last runTask, or null before any run.
	 */
	public List<String> getTaskArgs() {
		return args;
	}
}
