/*
 * A static entry point that forwards every process call to one shared NetwProcessImpl, created at
 * class load. It also hands out one shared EnvUtilImpl and keeps no other state.
 */
package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

/**
 * Processes and environment of this platform: NetwProcessImpl and EnvUtilImpl.
 */
public class ProcessFactory {

    /**
     * The field has the interface type, so only this initializer ties the class to a platform.
     */
    private static final ProcessObjectFactory objectFactory = new NetwProcessImpl();
    private static final EnvUtil envUtil = new EnvUtilImpl();

    public static Process create(CreationParams params) throws ProcessOpException {
        return objectFactory.create(params);
    }

    public static Process bindTo(String pid) throws ProcessOpException {
        return objectFactory.bindTo(pid);
    }

    public static Process createSelf() throws ProcessOpException {
        return objectFactory.createSelf();
    }

    public static void terminate(StopParams params) throws ProcessOpException {
        objectFactory.terminate(params);
    }

    public static EnvUtil getEnvUtil() {
        return envUtil;
    }
}
