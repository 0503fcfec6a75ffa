/*
 * Reported when a timed wait ends while the process still runs; it is a subclass of
 * ProcessOpException.
 */
package zero.management.nativ.process.exception;

public class ProcessStillActiveException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    public ProcessStillActiveException(String message) {
        super(message);
    }
}
