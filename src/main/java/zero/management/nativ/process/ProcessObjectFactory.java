/*
 * The contract ProcessFactory forwards to: start a new process, attach to one by pid, wrap the
 * current one, or stop the one named by StopParams.
 */
package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

/**
 * Makes Process objects for one platform.
 */
public interface ProcessObjectFactory {

    Process create(CreationParams params) throws ProcessOpException;

    Process bindTo(String pid) throws ProcessOpException;

    Process createSelf() throws ProcessOpException;

    void terminate(StopParams params) throws ProcessOpException;
}
