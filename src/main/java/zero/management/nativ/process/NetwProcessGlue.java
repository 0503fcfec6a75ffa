package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

/**
 * The native process calls of the library WsProc (src/main/native/WsProc.c). A handle names one
 * process known to the library until done releases it.
 */
class NetwProcessGlue {

    static native int create(String executable, byte[] cmdline, String[] environment, String workingDirectory,
            int priority, String[] stdFileNames) throws ProcessOpException;

    static native String id(int handle) throws ProcessOpException;

    static native void waitForTermination(int handle) throws ProcessOpException;

    /** Throws ProcessStillActiveException when the process still runs after timeout milliseconds. */
    static native void waitForTerminationWithTimeout(int handle, int timeout) throws ProcessOpException;

    static native int getExitCode(int handle) throws ProcessOpException;

    /** 1 while the process runs, else 0. */
    static native int ping(int handle) throws ProcessOpException;

    static native void stop(int handle) throws ProcessOpException;

    static native void done(int handle) throws ProcessOpException;

    static native void pokeVMThreadDump(int handle) throws ProcessOpException;

    static native int recreate(String pid) throws ProcessOpException;

    static native int createSelf() throws ProcessOpException;
}
