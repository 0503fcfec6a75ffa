/*
 * Runs a Java handler for the current event by loading the handler's class, finding its public
 * no-argument method named "on" plus the capitalised event name, and calling it on a fresh
 * instance. The class and method are resolved once per HandlerInfo and cached there, and checked
 * failures are mapped onto the FileNotFoundException and NoSuchMethodException that invoke
 * declares.
 */
package zero.core.interpreter;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.kernel.context.GlobalContextURIs;

public class JavaInterpreter implements Interpreter {

    private static final String CLASS_NAME = JavaInterpreter.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * Strips a trailing ".class", so a handler name in the form of RequestEndHandler.HANDLER
     * becomes a loadable class name; other names pass through unchanged.
     */
    private String getClazz(final String handler) {
        String clazzName = handler;
        if (handler.endsWith(".class")) {
            clazzName = handler.substring(0, handler.lastIndexOf(".class"));
        }
        return clazzName;
    }

    @Override
    public void invoke(final HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        String eventName = GlobalContext.zget(GlobalContextURIs.Event.NAME, null);

        try {
            Object[] clazzMethod = (Object[])handlerInfo.interpreterData;
            // On the first call for this handler, resolve the pair and cache it as {Class,
            // Method}; later calls reuse it. The event name must be non-null and non-empty, and an
            // event "requestEnd" becomes the method name "onRequestEnd".
            if(clazzMethod == null){
                final String clazzName = getClazz(handlerInfo.handler);
                final Class<?> clazz = Class.forName(clazzName);
                final StringBuilder sb = new StringBuilder(eventName);
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                final String methodName = "on" + sb.toString();

                final Method method = clazz.getMethod(methodName, (Class[])null);

                clazzMethod = new Object[]{clazz, method};
                handlerInfo.interpreterData = clazzMethod;
            }

            final Class<?> clazz = (Class<?>)(clazzMethod[0]);
            final Method method = (Method)(clazzMethod[1]);
            // A new instance is created on every invocation, so the class needs an accessible
            // no-argument constructor and handler objects keep no state between events.
            final Object o = clazz.newInstance();
            method.invoke(o, (Object[])null);
        } catch (final ClassNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invoke", "CLASS_NOT_FOUND", e.getMessage(), e);
            final FileNotFoundException fnfe = new FileNotFoundException(e.getMessage());
            fnfe.initCause(e);
            throw fnfe;
        } catch (final SecurityException e) {
            throw new RuntimeException(e);
        } catch (final IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (final InstantiationException e) {
            throw new RuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (final InvocationTargetException e) {
            // Unwraps the handler's own FileNotFoundException or NoSuchMethodException so callers
            // see it as if thrown directly; any other cause is wrapped in a RuntimeException.
            if (e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException)e.getCause();
            } else if (e.getCause() instanceof NoSuchMethodException) {
                throw (NoSuchMethodException)e.getCause();
            } else {
                final Throwable cause = e.getCause();
                if (cause != null) {
                    throw new RuntimeException(cause);
                }
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }

    /**
     * All JavaInterpreter instances are interchangeable, so any two are equal and they share a
     * constant hash code.
     */
    @Override
    public boolean equals(final Object o) {
        return (o instanceof JavaInterpreter);
    }

    @Override
    public int hashCode() {
        return Interpreter.class.hashCode();
    }
}
