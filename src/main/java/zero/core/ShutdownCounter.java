package zero.core;

/**
 * Counts the shutdowns that parts of the program run on their own threads after "stop", so that
 * the process waits for them before it exits.
 */
public class ShutdownCounter {

    private static final Object lock = new Object();
    private static int running;

    public static void startShutdown() {
        synchronized (lock) {
            running++;
        }
    }

    public static void shutdownFinished() {
        synchronized (lock) {
            running--;
            lock.notifyAll();
        }
    }

    /**
     * Returns once every started shutdown has finished, or after timeoutMillis.
     */
    public static void waitForShutdown(long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            long left;
            while (running > 0 && (left = end - System.currentTimeMillis()) > 0) {
                lock.wait(left);
            }
        }
    }
}
