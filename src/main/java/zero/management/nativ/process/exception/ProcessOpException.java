/*
 * The checked root of all process exceptions here; it holds a message and no cause.
 */
package zero.management.nativ.process.exception;

public class ProcessOpException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessOpException(String message) {
        super(message);
    }
}
