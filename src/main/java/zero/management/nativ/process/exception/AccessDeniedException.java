/*
 * Declared by the Process user and group setters; it carries only a message.
 */
package zero.management.nativ.process.exception;

public class AccessDeniedException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
