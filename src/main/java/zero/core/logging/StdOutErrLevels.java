package zero.core.logging;

import java.util.logging.Level;

/**
 * Levels of records that carry what a program wrote to standard output and standard error.
 */
public class StdOutErrLevels extends Level {

    private static final long serialVersionUID = 1L;

    // Level.equals compares values, so these two take values that no standard level has.
    public static final Level STDOUT = new StdOutErrLevels("STDOUT", Level.INFO.intValue() + 1);
    public static final Level STDERR = new StdOutErrLevels("STDERR", Level.WARNING.intValue() + 1);

    private StdOutErrLevels(String name, int value) {
        super(name, value);
    }
}
