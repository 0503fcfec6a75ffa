/*
 * Operations on one operating system process: waiting for it, reading its exit code, checking it
 * is alive, stopping and releasing it, and requesting a dump. It also reads and sets the user and
 * group of the current process. Every method declares ProcessOpException or a subclass of it.
 */
package zero.management.nativ.process;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessOpException;

/**
 * An operating system process made by a ProcessObjectFactory.
 */
public interface Process {

    String id() throws ProcessOpException;

    void waitForTermination() throws ProcessOpException;

    /**
     * Throws ProcessStillActiveException when the process still runs after timeout milliseconds.
     */
    void waitForTermination(int timeout) throws ProcessOpException;

    int getExitCode() throws ProcessOpException;

    boolean isAlive() throws ProcessOpException;

    void stop() throws ProcessOpException;

    void release() throws ProcessOpException;

    void generateJVMDump() throws ProcessOpException;

    /**
     * Callers must handle NotSupportedException; because it extends ProcessOpException, a catch of
     * ProcessOpException alone also takes it.
     */
    String getCurrentProcessUser() throws NotSupportedException, ProcessOpException;

    /**
     * The setters also declare AccessDeniedException and a name-specific exception, and these too
     * are ProcessOpException subclasses.
     */
    void setCurrentProcessUser(String userName)
            throws NotSupportedException, AccessDeniedException, InvalidUsernameException, ProcessOpException;

    String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException;

    void setCurrentProcessGroup(String groupName)
            throws NotSupportedException, AccessDeniedException, InvalidGroupException, ProcessOpException;
}
