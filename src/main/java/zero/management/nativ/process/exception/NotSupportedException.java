/*
 * Declared by the Process user and group methods; it is a ProcessOpException that carries only a
 * message.
 */
package zero.management.nativ.process.exception;

public class NotSupportedException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
