package zero.management.nativ.process;

/**
 * Names the process that ProcessFactory.terminate stops.
 */
public class StopParams {

    private String processID;

    public String getProcessID() {
        return processID;
    }

    public void setProcessID(String processID) {
        this.processID = processID;
    }
}
