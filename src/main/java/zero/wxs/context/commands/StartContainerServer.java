/*
 * Command-line task that launches a container server tied to a named catalog server.
 * execTaskProcess reads the catalog and container names, can write objectgrid and deployment XML
 * held in the global context to temporary files, and starts the process. runTask then waits on it,
 * terminating it and throwing CliException on a nonzero exit code. The file paths and parsed
 * options are kept in fields for getTaskSpecificArgs and getTaskSpecificClasspath, which fall back
 * to defaults when those fields are still null.
 */
package zero.wxs.context.commands;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.StopParams;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.wxs.og.WXSConfig;

public class StartContainerServer extends WXSServerStartTask {

	private static final String CLASS_NAME = StartContainerServer.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Set from -objectGridFileGCPath in execTaskProcess; otherwise getTaskSpecificArgs fills in
     * the config/objectgrid.xml location.
     */
    private String objectgridXMLPath = null;
    /**
     * Set from -deploymentFileGCPath in execTaskProcess; otherwise getTaskSpecificArgs fills in
     * the config/deployment.xml location.
     */
    private String deploymentXMLPath = null;
    /**
     * Option names accepted after the two server names; each value is a global context path whose
     * string content is written to a file.
     */
    public final static String objectGridFileGCPath = "-objectGridFileGCPath";
    public final static String deploymentFileGCPath = "-deploymentFileGCPath";
    
	/**
	 * Kept after parsing so getTaskSpecificClasspath can add a -classpath option; it is null when
	 * only the two names were given.
	 */
	protected ArgParser ap = null;

    
    @Override
    public String getCommand() {
        return "startContainerServer";
    }

    @Override
    public void runTask(List<String> args) throws CliException {
        if(logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "runTask", ">> "+ args  );
        }
        super.runTask(args);
        int exitCode = -1; 
        String taskWorkingDir = getTaskWorkingDir();
        boolean useScripts = WXSConfig.useScripts();
        zero.management.nativ.process.Process process = execTaskProcess(args,taskWorkingDir,useScripts);
        
        try {
            if (process != null)
                exitCode = checkProcess(taskWorkingDir, process,20*60*1000, useScripts);
        } catch (ProcessOpException e) {
            e.printStackTrace();
        }
        
        if (exitCode != 0) {
        	String errmsg = "Error starting " + getCommand(); //$NON-NLS-1$
        	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", errmsg);
        	try {
        		// Only a process that is still alive is terminated before the failure is thrown.
        		if (process != null && process.isAlive()) {
        			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "killing process");

        			StopParams params = new StopParams();
        			params.setProcessID(process.id());
        			ProcessFactory.terminate(params);    
        		}    
        	} catch (ProcessOpException e) {
        		e.printStackTrace();
        	}

        	throw new CliException(errmsg);
        }
    }
    
    public zero.management.nativ.process.Process execTaskProcess(List<String> args, String taskWorkingDir, boolean useScripts) throws CliException {
      
        String catalogServerName = null;
        String containerServerName = null;
        // For "cat1 cont1 -deploymentFileGCPath /app/dep -classpath /x/a.jar", the catalog is
        // cat1, the container is cont1, and ArgParser reads the option pairs from the third token
        // on.
        if(args.size() < 2) {
            throw new CliException("StartContainerServer must supply at least two arguments: <catalogServerName> <containerServerName");
        } else {
            catalogServerName = args.get(0);
            containerServerName = args.get(1);

            if (args.size() > 2) {
            	ap = new ArgParser(args.subList(2,args.size()));
            	ap.parseArgs();
            	String objectgridArg = ap.getArg(objectGridFileGCPath);
            	// A path with nothing stored yields null here, which leaves the default file for
            	// later.
            	if (objectgridArg != null) {
            		objectgridXMLPath = StartContainerServer.getFileContentsFromGC(objectgridArg);
            	}
            	
            	String deploymentArg = ap.getArg(deploymentFileGCPath);
            	if (deploymentArg != null) {
            		deploymentXMLPath = StartContainerServer.getFileContentsFromGC(deploymentArg);
            	}
            }
        }
        // serverName becomes the container's name, while WXSConfig is queried by the catalog name.
        serverName = containerServerName;
        
   
        zero.management.nativ.process.Process process = null;
        if (taskWorkingDir != null) {
        	String startScriptFile = null;
        	if (useScripts) {
        		startScriptFile = getStartScriptPath(taskWorkingDir);
        	} else {
        		String java_home = System.getProperty("java.home");
        		startScriptFile = java_home + "/bin/java";
        	}

        	Map<String,String> catalogServerInfo = WXSConfig.getCatalogServerInfo(catalogServerName);
        	// The container name is added to the catalog server's info map before command-line
        	// arguments are generated from it.
        	catalogServerInfo.put("containerName", serverName);
        	String [] jvmArgs = generateCommandLineArgs(catalogServerInfo); 

        	try {
        		process = createProcess(startScriptFile,
        				taskWorkingDir, jvmArgs, useScripts);
        	} catch (ProcessOpException e) {
        		e.printStackTrace();
        	}
        	
        }
        return process;
    }
    
    /**
     * Writes the string at gcPath to tmpDir plus gcPath plus ".xml", e.g. "/app/og" becomes
     * tmpDir/app/og.xml. Returns null when nothing is at gcPath; a failed write fails the task.
     */
    public static String getFileContentsFromGC(String gcPath) throws CliException {
    	String fileContentsPath = null;
    	
    	String xml = (String)GlobalContext.zget(gcPath);
    	if (xml != null) {
    		
    		String tmpDir = (String)GlobalContext.zget("/config/tmpDir");
    		File outputFile = new File(tmpDir, gcPath+".xml");
    		// Creates the intermediate directories that multi-segment paths such as /app/og need.
    		outputFile.getParentFile().mkdirs();

    		FileWriter writer = null;
    		try {
    			writer = new FileWriter(outputFile);
    			writer.write(xml);
    			fileContentsPath = outputFile.getPath();
    		} catch (IOException e) {
    			// Any write failure aborts the whole task.
    			throw new CliException("Error writing " + outputFile + ": " + e);
    		} finally {
    			if (writer != null) {
    				try {
    					writer.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	
    	return fileContentsPath;
    }
    
	@Override
    protected List<String> getTaskSpecificArgs(Map<String,String> serverInfo) {
    	
    	// The defaults apply only when no global context path supplied the file.
    	if (objectgridXMLPath == null)
    		objectgridXMLPath = super.findPathToFile("config/objectgrid.xml");

    	if (deploymentXMLPath == null)
    		deploymentXMLPath = super.findPathToFile("config/deployment.xml");
    	
    	List<String> args = new ArrayList<String>();
    	//objectGridFile deploymentPolicyFile catalogServiceEndPoints 
    	String iiopPort = serverInfo.get("orbPort");
    	String myHostName = serverInfo.get("hostName");

    	args.add("-objectGridFile");
    	args.add(objectgridXMLPath);

    	args.add("-deploymentPolicyFile");
    	args.add(deploymentXMLPath);

    	args.add("-catalogServiceEndPoints");
    	// The endpoint is built from the host and orbPort in serverInfo, so hostA and 2809 give
    	// "hostA:2809".
    	args.add(myHostName+":"+iiopPort);

    	// With scripts, the classpath goes through -jvmArgs as one joined entry; the direct java
    	// launch adds no classpath here.
    	if(WXSConfig.useScripts()) {
            args.add("-jvmArgs");
            args.add("-classpath");
    	
            args.add(String.join(File.pathSeparator, getTaskSpecificClasspath()));
    	}
    	return args;

	}
	
	@Override
	protected boolean wasTaskSuccessful(String taskWorkingDir, zero.management.nativ.process.Process process, long timeToWait) {
		// On success it waits 5000 ms more before reporting it, and an interrupted sleep still
		// reports success.
		if (super.wasTaskSuccessful(taskWorkingDir, process, timeToWait)) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	@Override
	protected String getServerPropertiesFileName() {
		return (String) GlobalContext.zget("/config/wxs/containerServer/startPropertiesFile");
	}
	
    /**
     * Adds the classes directory and lib/zero.wxs.context.jar under the dependency path, each only
     * if it exists, then appends any -classpath option last. getTaskSpecificArgs joins these
     * entries with File.pathSeparator, so "/d/classes" and "/d/lib/zero.wxs.context.jar" become
     * "/d/classes:/d/lib/zero.wxs.context.jar" on Unix.
     */
    @Override
    protected List<String> getTaskSpecificClasspath() {
    	List<String> classpath = new ArrayList<String>();
    	
    	String dependencyPath = (String)GlobalContext.zget("/config/dependencies/ibm:zero.wxs.context");		

    	File contextClassesDir = new File(dependencyPath +File.separator+"classes");
    	if(contextClassesDir.exists()) {
    		classpath.add(contextClassesDir.getAbsolutePath());
    	}
    	File contextJar = new File(dependencyPath +File.separator+"lib/zero.wxs.context.jar");
    	if(contextJar.exists()) {
    		classpath.add(contextJar.getAbsolutePath());
    	}
    	
    	
    	if (ap != null) {
    		String cp = ap.getArg("-classpath");
    		if (cp!=null) {
    			// The -classpath value goes in as one entry and may itself hold several paths.
    			classpath.add(cp);
    		}
    	}    	
    	return classpath;
    }
    
}
