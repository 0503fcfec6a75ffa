/*
 * Checks a task's argument list against the option names and unnamed-argument count given to
 * setValidOptions, which must be called first, and throws CliException on the first mismatch. It
 * only validates and keeps none of the parsed values.
 */
package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.List;

import zero.cli.tasks.CliException;

/**
 * Task arguments: options "-name value" with a name from the valid ones, and a fixed number of
 * unnamed arguments.
 */
public class CommandLine {

    private List<String> validOptions = new ArrayList<String>();
    private int numUnNamedArgs;

    public void setValidOptions(List<String> validOptions, int numUnNamedArgs) {
        this.validOptions = validOptions;
        this.numUnNamedArgs = numUnNamedArgs;
    }

    public void parse(List<String> args) throws CliException {
        int unNamedArgs = 0;
        for (int i = 0; i < args.size(); i++) {
            final String arg = args.get(i);
            if (arg.startsWith("-")) {
                final String name = arg.substring(1);
                // An option that is the last argument has no value to take, so it fails here
                // rather than reading past the end of the list.
                if (!validOptions.contains(name) || i + 1 == args.size()) {
                    throw new CliException("Unknown option or option without a value: " + arg);
                }
                // Skips the option's value whatever it is, so in "-name -x" the "-x" is taken as
                // the value, not as another option.
                i++;
            } else {
                unNamedArgs++;
            }
        }
        // With valid option "p" and one unnamed argument expected, ["-p", "v", "f"] counts 1 and
        // passes, while ["f", "g"] counts 2 and fails.
        if (unNamedArgs != numUnNamedArgs) {
            throw new CliException("Expected " + numUnNamedArgs + " argument(s) but got " + unNamedArgs
                    + ": " + args);
        }
    }
}
