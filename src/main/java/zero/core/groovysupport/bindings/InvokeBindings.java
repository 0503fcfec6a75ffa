package zero.core.groovysupport.bindings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import zero.core.utils.VDirectory;

/**
 * Base of the classes that hand script functions to Groovy as closures: invokeMethod calls a
 * function of a script found under the application root, compiled once.
 */
public class InvokeBindings {

    private static final Map<String, Script> scripts = new ConcurrentHashMap<String, Script>();

    /**
     * Adds this binding's variables; subclasses add their closures after these.
     */
    public void addVariables(Map<String, Object> variables) {
    }

    /**
     * Calls function of script (a path under the application root) with args as given.
     */
    protected Object invokeMethod(String script, String function, Object[] args)
            throws FileNotFoundException, NoSuchMethodException {
        final File file = VDirectory.getVFile(script);
        Script compiled = scripts.get(file.getPath());
        if (compiled == null) {
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            try {
                compiled = new GroovyShell(InvokeBindings.class.getClassLoader()).parse(file);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            final Script other = scripts.putIfAbsent(file.getPath(), compiled);
            compiled = other != null ? other : compiled;
        }
        boolean found = false;
        for (Method m : compiled.getClass().getDeclaredMethods()) {
            found |= m.getName().equals(function);
        }
        if (!found) {
            throw new NoSuchMethodException(script + ": " + function);
        }
        return compiled.invokeMethod(function, args);
    }
}
