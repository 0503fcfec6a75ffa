/*
 * Looks up an interpreter for a script by its file extension, reading the implementing class name
 * from the global context's interpreter configuration and creating an instance reflectively
 * through its no-argument constructor.
 */
package zero.core.interpreter;

import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.kernel.context.GlobalContextURIs;

public class InterpreterFactory {

    public static boolean hasInterpreter(final String script){
        return getInterpreterClazz(script) != null;
    }

    /**
     * Returns null when no interpreter is configured for the name; any reflection failure is
     * rethrown wrapped in a RuntimeException.
     */
    public static Interpreter create(final String handler) {
        try {
            return getInterpreter(handler);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Interpreter getInterpreter(final String extension) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        final String interpreterClazz = getInterpreterClazz(extension);
        Interpreter interpreter = null;
        if (interpreterClazz != null) {
            Class<?> interpreterClass = Class.forName(interpreterClazz);
            interpreter = (Interpreter)interpreterClass.newInstance();
        }
        return interpreter;
    }

    private static String getInterpreterClazz(final String script) {
        if(script == null){
            return null;
        }
        // The key keeps the dot, so "app.groovy" yields ".groovy"; a name with no dot, or whose
        // last dot is its first character, is used whole as the key.
        final int lastDot = script.lastIndexOf('.');
        String extension = script;
        if (lastDot > 0) {
            extension = script.substring(lastDot);
        }
        return GlobalContext.zget(new ParsedURI(GlobalContextURIs.Config.INTERPRETERS, extension), null);
    }
}
