/*
 * Makes three process functions of a Groovy script callable from scripts by name. addVariables
 * adds closures bound to one shared instance; each method copies its fixed parameters, then any
 * extra arguments, into one array and passes it, with the script path and method name, to the
 * inherited invokeMethod. Results come back as untyped Objects.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class ProcessUtilsBindings extends InvokeBindings {
	private static final ProcessUtilsBindings SINGLETON = new ProcessUtilsBindings();
	private static final Map<String,Object> METHOD_CLOSURES = new HashMap<String,Object>();

	static {
		METHOD_CLOSURES.put("executeTask", new MethodClosure(SINGLETON, "executeTask"));
		METHOD_CLOSURES.put("execute", new MethodClosure(SINGLETON, "execute"));
		METHOD_CLOSURES.put("executeNoWait", new MethodClosure(SINGLETON, "executeNoWait"));
	}

	@Override
	public void addVariables(Map<String,Object> variables) {
		super.addVariables(variables);
		// Added after the base variables, so these closures replace any base entries with the same
		// names.
		variables.putAll(METHOD_CLOSURES);
	}

	/**
	 * task and taskArgs take the first two slots and extra arguments follow: executeTask(t, a, x)
	 * yields [t, a, x].
	 */
	public Object executeTask(Object task, Object taskArgs, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = task;
		all[1] = taskArgs;
		System.arraycopy(args, 0, all, 2, args.length);

		return invokeMethod("groovy/rainmaker/core/ProcessUtils.groovy", "executeTask", all);
	}

	/**
	 * execute and executeNoWait pack their arguments the same way and differ only in the script
	 * method they name.
	 */
	public Object execute(Object command, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[1 + args.length];
		all[0] = command;
		System.arraycopy(args, 0, all, 1, args.length);

		return invokeMethod("groovy/rainmaker/core/ProcessUtils.groovy", "execute", all);
	}

	public Object executeNoWait(Object command, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[1 + args.length];
		all[0] = command;
		System.arraycopy(args, 0, all, 1, args.length);

		return invokeMethod("groovy/rainmaker/core/ProcessUtils.groovy", "executeNoWait", all);
	}

}
