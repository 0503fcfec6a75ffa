/*
 * Starts an application process running the timer service and RecordingHandler, then checks from
 * the printed output how timer tasks fire. Each run happens in its own fresh request on the single
 * pool thread, and the test covers immediate rescheduling, logging of a failing task, a Runnable
 * run at request end, and the stop event on termination. config wraps the task keys it is given in
 * the full zero.config JSON.
 */
package zero.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.test.AppRun;

public class TimerServiceTest {

    /**
     * poolSize 1 gives one timer thread, which the assertions expect under the name zero.timer-1.
     * RecordingHandler receives both the request lifecycle events and the timer event.
     */
    static String config(String tasks) {
        return "{\"/config/interpreters\": {\".class\": \"zero.core.interpreter.JavaInterpreter\"},"
                + "\"/config/handlers\": ["
                + "{\"events\": [\"startDaemon\", \"stop\"], \"handler\": \"zero.timer.TimerService.class\"},"
                + "{\"events\": [\"requestBegin\", \"preInvoke\", \"timer\", \"postInvoke\", \"requestEnd\", \"stop\"],"
                + " \"handler\": \"zero.timer.RecordingHandler.class\"},"
                + "{\"events\": \"requestEnd\", \"handler\": \"zero.core.handlers.RequestEndHandler.class\"}],"
                + "\"/config/timer/poolSize\": 1," + tasks + "}";
    }

    @Test
    void runFiresEachTaskInARequestAndStopsOnTerm(@TempDir File dir) throws Exception {
        // again has delay 600, so after its first run only _immediateReschedule brings it back
        // during the test. bad and late have delay 1 and keep firing until the process is
        // destroyed.
        final AppRun app = new AppRun(dir, config(
                "\"/config/timer/tasks/again\": {\"delay\": 600, \"instanceData\": {\"mode\": \"reschedule\"}},"
                + "\"/config/timer/tasks/bad\": {\"delay\": 1, \"instanceData\": {\"mode\": \"fail\"}},"
                + "\"/config/timer/tasks/late\": {\"delay\": 1, \"instanceData\": {\"mode\": \"runnable\"}}"))
                .start("run");
        // Waiting for bad's second run shows that a failing task stays scheduled. Waiting for
        // late's Runnable shows that request end has already run at least once.
        app.await("timer bad run 2");
        app.await("runnable ran for late");
        // destroy terminates the process, which must still deliver the stop event. waitFor returns
        // false if the process has not exited within 20 seconds.
        app.process.destroy();
        assertTrue(app.process.waitFor(20, TimeUnit.SECONDS));
        final String out = app.output();

        // every run: the five events in order, on a pool thread, in a fresh request
        assertTrue(out.matches("(?s).*requestBegin fresh=true on zero.timer-1\\s+preInvoke on zero.timer-1\\s+"
                + "timer again run 1 mode reschedule on zero.timer-1\\s+postInvoke on zero.timer-1\\s+"
                + "requestEnd marker=set on zero.timer-1.*"), out);
        // fresh=false would mean that the /request/marker set in one run was still visible in a
        // later run.
        assertFalse(out.contains("fresh=false"), out);
        // _immediateReschedule "TRUE" runs again at once; "false" waits the 600 s delay
        assertTrue(out.contains("timer again run 3"), out);
        // RecordingHandler answers TRUE for runs 1 and 2 and false from run 3 on. Runs 1 to 3
        // therefore follow at once, and a fourth would have to wait out the 600 delay.
        assertFalse(out.contains("timer again run 4"), out);
        // a RuntimeException is logged and the task keeps its schedule
        assertTrue(out.contains("CWPZA3100E: The timer task bad failed with java.lang.RuntimeException: java.lang.IllegalStateException"), out);
        // the Runnable left at /event/runnable runs at request end of its own request only
        assertEquals(out.split("runnable ran", -1).length - 1, out.split("timer late run", -1).length - 1, out);
        assertTrue(out.contains("stop timeout=30000"), out);
    }
}
