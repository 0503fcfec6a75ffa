package zero.cli.tasks;

/**
 * A task failed; the launcher prints the message and exits non-zero.
 */
public class CliException extends Exception {

    private static final long serialVersionUID = 1L;

    public CliException(String message) {
        super(message);
    }
}
