// Thread helpers handed to scripts by zero.groovy.bindings.ThreadUtilsBindings.

/** Calls closure every period milliseconds while process runs; returns how often it was called. */
def whileRunning(process, period, closure) {
    int calls = 0
    while (process.isAlive()) {
        closure.call()
        calls++
        Thread.sleep(period as long)
    }
    calls
}
