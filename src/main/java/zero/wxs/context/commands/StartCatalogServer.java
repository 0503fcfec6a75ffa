/*
 * Command-line task that launches a catalog server process and fails when it does not start.
 * runTask calls execTaskProcess, which takes the server name from the first argument, picks a
 * start script or the running JVM's java binary, and creates the process with arguments from the
 * base class. checkProcess then waits on that process. getTaskSpecificArgs supplies the endpoints
 * of all configured catalog servers plus the listener host and port.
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
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.StopParams;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.wxs.og.WXSConfig;

public class StartCatalogServer extends WXSServerStartTask {
    private static final String CLASS_NAME = StartCatalogServer.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    
    @Override
    public String getCommand() {
        return "startCatalogServer";
    }

    @Override
    public void runTask(List<String> args) throws CliException {
    	if(logger.isLoggable(Level.INFO)) {
    		LogHelper.log(logger, Level.INFO, CLASS_NAME, "runTask", ">>"+args);
    		
    	}
    	
        // Base task setup runs before the working directory and the process are looked up.
        super.runTask(args);
        // Stays -1 when no process was created or checkProcess throws, so both count as failure.
        int exitCode = -1;
        String taskWorkingDir = getTaskWorkingDir();
        boolean useScripts = WXSConfig.useScripts();
        
        zero.management.nativ.process.Process process = execTaskProcess(args,taskWorkingDir,useScripts);
        
        try {
            if (process != null)
                exitCode = checkProcess(taskWorkingDir, process, 60000, useScripts);
        } catch (ProcessOpException e) {
            e.printStackTrace();
        }
        if (exitCode != 0) {
            String errmsg = "Error starting catalogServer"; //$NON-NLS-1$
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask",errmsg);
            try {
                // Only a process that is still alive is terminated; the CliException is thrown
                // either way.
                if(process != null && process.isAlive()) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask","killing process");
                    
                    StopParams params=new StopParams();
                    params.setProcessID(process.id());
                    ProcessFactory.terminate(params);    
                }    
            } catch (ProcessOpException e) {
                e.printStackTrace();
            }
            
            throw new CliException(errmsg);
        }
       
    }

    public zero.management.nativ.process.Process execTaskProcess(List<String> args,String taskWorkingDir,boolean useScripts) throws CliException {
    	List<String> requiredArgNames = new ArrayList<String>();
    	requiredArgNames.add("serverName");
        getParser(args, requiredArgNames,1);

        // The first argument is the catalog server name and selects its entry in WXSConfig.
        serverName = args.get(0);
    	
        
           
        zero.management.nativ.process.Process process = null;
        // Without a working directory no process is created and null is returned, which runTask
        // reports as a failure.
        if (taskWorkingDir != null) {
            String startScriptFile = null;
            if(useScripts) {
                startScriptFile = getStartScriptPath(taskWorkingDir);
            } else {
            	String java_home=System.getProperty("java.home");
            	// Without scripts, the server starts on the java binary of the JVM running this
            	// task.
            	startScriptFile=java_home+"/bin/java";
            }
            
            Map<String,String> catalogServerInfo = WXSConfig.getCatalogServerInfo(serverName);
            String [] jvmArgs = generateCommandLineArgs(catalogServerInfo);



            try {
                process = createProcess(startScriptFile,taskWorkingDir, jvmArgs, useScripts);
            } catch (ProcessOpException e) {
                e.printStackTrace();
            }
        }
        return process;
    }

    
	/**
	 * Returns null when serverInfo is null. Otherwise it lists this server first and then every
	 * other configured server, each as name:host:clientPort:peerPort: cs1 on hostA with ports 2809
	 * and 6601, plus peer cs2 on hostB with 2810 and 6602, gives
	 * "cs1:hostA:2809:6601,cs2:hostB:2810:6602".
	 */
	@Override
    protected List<String> getTaskSpecificArgs(Map<String,String> serverInfo) {
		List<String> args = null;
		if(serverInfo != null) {
			args = new ArrayList<String>();
			List<Map<String,String>> catalogServers = WXSConfig.getCatalogServers();
			String myServerName = serverInfo.get("serverName");
			String myHostName = serverInfo.get("hostName");
			
			args.add("-catalogServiceEndPoints");

			String catalogServiceEndpoints = myServerName+":"+myHostName+":"+serverInfo.get("clientPort")+":"+serverInfo.get("peerPort");
			
			for(Map<String,String> serverDef : catalogServers) {
				String peerServerName = serverDef.get("serverName");
				// Skipping this server's own name keeps it from being listed twice; definitions
				// without a name are skipped as well.
				if(peerServerName != null && !peerServerName.equals(myServerName)) {
					catalogServiceEndpoints += ","+peerServerName+":"+serverDef.get("hostName")+":"+serverDef.get("clientPort")+":"+serverDef.get("peerPort");
				}
			}

			args.add(catalogServiceEndpoints);
			
			args.add("-listenerHost");
			args.add(myHostName);
			String iiopPort = serverInfo.get("orbPort");
			
			// -listenerPort is added only when an orbPort is configured.
			if(iiopPort != null) {
				args.add("-listenerPort");
				args.add(iiopPort);
			}
		}
		return args;
	}
	@Override
	protected String getServerPropertiesFileName() {
		return (String) GlobalContext.zget("/config/wxs/catalogServer/startPropertiesFile");
	}

	
    /**
     * The catalog server adds no classpath entries of its own.
     */
    @Override
    protected List<String> getTaskSpecificClasspath() {
    	return null;
    }
    
}
