package zero.management.nativ.process;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.network.util.UTF8Constants;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;

public class NetwProcessImpl implements Process, ProcessObjectFactory {
    
    private static TraceComponent tc;
    /**
     * 0 means no native process object; checkNativeHandle rejects it before any native call.
     */
    protected int nativeHandle;
    /**
     * Set only by release. Afterwards every operation, including a second release, throws
     * ProcessOpException.
     */
    protected boolean released;
    
    static {
        // load the native code before registering for trace
        System.loadLibrary("WsProc");
        tc = Tr.register(NetwProcessImpl.class, null, null);
    }

    public NetwProcessImpl() {
        nativeHandle = 0;
        released = false;
    }
    
    public Process create(CreationParams params) throws ProcessOpException{
        NetwProcessImpl proc = new NetwProcessImpl();
        // The returned handle is stored without checking. A 0 handle is reported only by the first
        // later call, through checkNativeHandle.
        proc.nativeHandle = NetwProcessGlue.create(params.getExecutable(),
                                                    getCmdlineInBytes(params),
                                                    params.getEnvironment(),
                                                    params.getWorkingDirectory(),                                                
                                                    params.getProcessPriority(),
                                                    params.getStdFileNames());
        return proc;
    }
    
    // builds the null-terminated, quoted command line passed to the native create call
    static byte[] getCmdlineInBytes(CreationParams params) {
        // For the args a b and c\ the text is  "a b" "c\\" followed by a NUL. Each token gets a
        // leading space and surrounding quotes, and the trailing backslash is doubled so it cannot
        // escape the closing quote.
        StringBuilder cmdline = new StringBuilder(4096);
        String[] args = params.getCommandLineArgs();
        
        // args itself must not be null. Null elements are skipped, while an empty string still
        // yields "" so the empty token is kept.
        for (int i= 0; i < args.length; i++) {

            if (args[i] == null) continue;

            // quote each token (this avoids problems with tokens that contain spaces, as well as tokens that contain globbing symbols, such as * and ?)
            cmdline.append(" \"");

            int argLen = args[i].length();
            
            int nEndBackslashes = 0;
            
            for (int j=0; j < argLen; j++) {
                char c = args[i].charAt(j);
                
                // handle backslashes:
                if (c == '\\') {
                    // keep track of how many backslashes we find, so that
                    // trailing backslashes can be doubled up at the end of the token.
                    nEndBackslashes++;
                    
                    // if this run of backslashes ends in a double quote,
                    // prepend each of them with a backslash.
                    int k = j + 1;
                    while (k < argLen && args[i].charAt(k) == '\\') k++;
                    if (k < argLen && (args[i].charAt(k) == '"')) {
                        cmdline.append('\\');
                    }
                } 
                else {
                    // backslash counting only counts consecutive backslashes, so a non-backslash
                    // must always zero-out its value in order to set up for any future backslashes.
                    nEndBackslashes = 0;
                } 
                
                // escape double quote characters as per Windows quoting rules:
                // replace any double-quote [ " ] with a literal double-quote [ \" ]
                if (c == '"') cmdline.append('\\');
                
                // append the actual char itself.
                cmdline.append(c);
            }   
            
            // because we're about to append a double-quote to the end of this token,
            // make sure that any backslashes we found at the end of the token string 
            // are doubled up.
            while (nEndBackslashes-- > 0) {
                cmdline.append('\\');
            }
            
            cmdline.append('"');
        }
        cmdline.append('\0');
        return UTF8Constants.getUTF8Bytes(cmdline.toString());
    }
    

    public Process bindTo(String pid) throws ProcessOpException {
        NetwProcessImpl proc = new NetwProcessImpl();
        // The pid is passed to the native layer as a string; nothing is parsed here.
        proc.nativeHandle = NetwProcessGlue.recreate(pid);
        return proc;
    }

    public Process createSelf() throws ProcessOpException {
        NetwProcessImpl proc = new NetwProcessImpl();
        proc.nativeHandle = NetwProcessGlue.createSelf();
        return proc;
    }

    // does nothing on this platform
    public void terminate(StopParams procInfo) throws ProcessOpException {
        return;
    }

     /**
      * Fixed answer for this implementation; nothing is queried.
      */
     public boolean isPOSIXThreading() {
         return true;
     }

    public String id() throws ProcessOpException {
        // Same guard as every operation below: once released, the call throws before the handle is
        // even checked.
        if (!released) {
            checkNativeHandle();
            return NetwProcessGlue.id(nativeHandle);
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }
 

    public void waitForTermination() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.waitForTermination(nativeHandle);
            return;
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }

    public void waitForTermination(int timeoutSeconds) throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.waitForTerminationWithTimeout(nativeHandle, timeoutSeconds);
            return;
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }

    public int getExitCode() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            return NetwProcessGlue.getExitCode(nativeHandle);
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }

    public boolean isAlive() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            int isAlive = NetwProcessGlue.ping(nativeHandle);
            return ((isAlive != 0) );
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }


    public void stop() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.stop(nativeHandle);
            return;
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }

    public void release() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            // released is set only after done returns. If done throws, the object still counts as
            // live and release may be called again.
            NetwProcessGlue.done(nativeHandle);
            released = true;
            return;
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }

    public void generateJVMDump() throws ProcessOpException
    {
        if (!released)
        {
            checkNativeHandle();
            NetwProcessGlue.pokeVMThreadDump(nativeHandle);
            return;
        }
        throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        // The handle test skips instances that never received a handle, for which
        // checkNativeHandle would throw. Released objects are skipped because release would throw.
        if (!released && nativeHandle != 0) release();
        super.finalize();
    }
    
    
    
    protected void checkNativeHandle() throws ProcessOpException {
        

        if (tc.isEntryEnabled()) Tr.entry(tc, "Checking validity of nativeHandle.");
        
        // 0 is the constructor's value, so an instance not filled in by create, bindTo or
        // createSelf fails here.
        if (0 == nativeHandle) {
            throw new ProcessOpException("Invalid process object.  nativeHandle (pointer) is 'null'");
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "Done checking validity of nativeHandle.  Appears valid.");
    }

    public String getCurrentProcessUser() throws NotSupportedException, ProcessOpException {        
        // The user and group accessors always throw NotSupportedException on this platform.
        throw new NotSupportedException("Not implemented for NetWare");
    }

    public void setCurrentProcessUser(String userName) throws NotSupportedException, AccessDeniedException, InvalidUsernameException, ProcessOpException, NullPointerException {
        
        throw new NotSupportedException("Not implemented for NetWare");
    }

    public String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException {
       
        throw new NotSupportedException("Not implemented for NetWare");
    }

    public void setCurrentProcessGroup(String groupName) throws NotSupportedException, AccessDeniedException, InvalidGroupException, ProcessOpException, NullPointerException {
        
        throw new NotSupportedException("Not implemented for NetWare");
    }
}
