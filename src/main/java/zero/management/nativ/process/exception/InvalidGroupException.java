/*
 * Declared by Process.setCurrentProcessGroup; it carries only a message, with no cause.
 */
package zero.management.nativ.process.exception;

public class InvalidGroupException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    public InvalidGroupException(String message) {
        super(message);
    }
}
