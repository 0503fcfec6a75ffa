/*
 * A mutable holder that callers fill through setters before ProcessFactory.create reads it.
 * Nothing is checked here.
 */
package zero.management.nativ.process;

import java.util.Arrays;

/**
 * What ProcessFactory.create starts: the executable, its arguments, environment ("NAME=value",
 * null for this process's own), working directory and the files that descriptors 1 and 2 append to
 * (none: inherited).
 */
public class CreationParams {

    private String executable;
    /**
     * Empty rather than null, so unset arguments print as [] and can be looped over without a null
     * check.
     */
    private String[] commandLineArgs = new String[0];
    private String[] environment;
    private String workingDirectory;
    /**
     * Only a getter exists for this field, so it keeps its default of 0.
     */
    private int processPriority;
    /**
     * Indexed by descriptor number, so index 0 exists even though only 1 and 2 are described. The
     * field is final, so setStdFileName always fills slots of this same array.
     */
    private final String[] stdFileNames = new String[3];
    private boolean detachProcess;
    private boolean inheritParentStreams = true;

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    /**
     * Returns the held array itself, so a caller's changes to it show in this object.
     */
    public String[] getCommandLineArgs() {
        return commandLineArgs;
    }

    public void setCommandLineArgs(String[] commandLineArgs) {
        this.commandLineArgs = commandLineArgs;
    }

    public String[] getEnvironment() {
        return environment;
    }

    public void setEnvironment(String[] environment) {
        this.environment = environment;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public int getProcessPriority() {
        return processPriority;
    }

    /**
     * Returns the live array, so callers see any later setStdFileName calls.
     */
    public String[] getStdFileNames() {
        return stdFileNames;
    }

    /**
     * An fd outside 0 to 2 throws ArrayIndexOutOfBoundsException. A null fileName puts the slot
     * back to inherited.
     */
    public void setStdFileName(int fd, String fileName) {
        stdFileNames[fd] = fileName;
    }

    public void setDetachProcess(boolean detachProcess) {
        this.detachProcess = detachProcess;
    }

    public void setInheritParentStreams(boolean inheritParentStreams) {
        this.inheritParentStreams = inheritParentStreams;
    }

    @Override
    public String toString() {
        // Leaves environment and processPriority out.
        return "executable=" + executable + " args=" + Arrays.toString(commandLineArgs) + " workingDirectory="
                + workingDirectory + " stdFiles=" + Arrays.toString(stdFileNames) + " detach=" + detachProcess
                + " inheritStreams=" + inheritParentStreams;
    }
}
