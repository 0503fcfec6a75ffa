/*
 * Declared by Process.setCurrentProcessUser; like its siblings, it carries only a message and no
 * cause.
 */
package zero.management.nativ.process.exception;

public class InvalidUsernameException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    public InvalidUsernameException(String message) {
        super(message);
    }
}
