package zero.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import zero.core.context.GlobalContext;

/**
 * A user's handler for the timer test: prints each event it gets. Its task's instanceData says
 * what the timer event does: "reschedule" (runs asking for an immediate rerun), "fail" (throws),
 * "runnable" (leaves a Runnable for request end).
 */
public class RecordingHandler {

    private static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<String, AtomicInteger>();

    private static void print(String text) {
        System.out.println(text + " on " + Thread.currentThread().getName());
    }

    public void onRequestBegin() {
        print("requestBegin fresh=" + !GlobalContext.zcontains("/request/marker"));
        GlobalContext.zput("/request/marker", "set");
    }

    public void onPreInvoke() {
        print("preInvoke");
    }

    public void onTimer() {
        final String task = (String) GlobalContext.zget("/event/_taskName");
        final int run = runs.computeIfAbsent(task, t -> new AtomicInteger()).incrementAndGet();
        print("timer " + task + " run " + run + " mode " + GlobalContext.zget("/event/mode"));
        final Object mode = GlobalContext.zget("/event/mode");
        if ("reschedule".equals(mode)) {
            GlobalContext.zput("/event/_immediateReschedule", run < 3 ? "TRUE" : "false");
        } else if ("fail".equals(mode)) {
            throw new IllegalStateException("handler failed in " + task);
        } else if ("runnable".equals(mode)) {
            GlobalContext.zput("/event/runnable", (Runnable) () -> print("runnable ran for " + task));
        }
    }

    public void onPostInvoke() {
        print("postInvoke");
    }

    public void onRequestEnd() {
        print("requestEnd marker=" + GlobalContext.zget("/request/marker"));
    }

    public void onStop() {
        print("stop timeout=" + GlobalContext.zget("/event/timeout"));
    }
}
