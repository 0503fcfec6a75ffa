// Processes handed to scripts by zero.groovy.bindings.ProcessUtilsBindings.
import zero.cli.tasks.commands.ZeroBaseTask

/** Runs the project's CLI task of that command in this process with the arguments (a list, or the rest). */
def executeTask(task, args, Object... more) {
    def found = ServiceLoader.load(ZeroBaseTask).find { it.command == task }
    if (found == null) {
        throw new IllegalArgumentException("No task " + task)
    }
    found.runTask((args instanceof List ? args : [args] + (more as List)).collect { it.toString() })
}

/** Starts command (a string split at spaces, or a list) with the arguments, output and errors merged. */
def executeNoWait(command, Object... args) {
    def line = (command instanceof List ? command : command.toString().tokenize(' ')) + (args as List)
    new ProcessBuilder(line*.toString()).redirectErrorStream(true).start()
}

/** Runs command to its end: [exitCode: n, output: text]. */
def execute(command, Object... args) {
    def process = executeNoWait(command, args)
    def output = process.inputStream.text
    [exitCode: process.waitFor(), output: output]
}
