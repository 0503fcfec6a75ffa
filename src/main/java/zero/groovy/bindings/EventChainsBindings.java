/*
 * Exposes two functions of a Groovy script to scripts as plain callable names. addVariables adds
 * closures bound to one shared instance, and each instance method passes the script path, the
 * method name and an argument array to the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class EventChainsBindings extends InvokeBindings {
	/**
	 * SINGLETON is declared above the static block, so it already exists when the closures are
	 * bound to it.
	 */
	private static final EventChainsBindings SINGLETON = new EventChainsBindings();
	private static final Map<String,Object> METHOD_CLOSURES = new HashMap<String,Object>();

	static {
		METHOD_CLOSURES.put("getEventStorage", new MethodClosure(SINGLETON, "getEventStorage"));
		METHOD_CLOSURES.put("getEventChains", new MethodClosure(SINGLETON, "getEventChains"));
	}

	@Override
	public void addVariables(Map<String,Object> variables) {
		super.addVariables(variables);
		variables.putAll(METHOD_CLOSURES);
	}

	public Object getEventStorage() throws FileNotFoundException, NoSuchMethodException {
		return invokeMethod("groovy/rainmaker/core/EventChains.groovy", "getEventStorage", new Object[0]);
	}

	/**
	 * No fixed parameters come first, so the array built here holds exactly the caller's arguments
	 * in order.
	 */
	public Object getEventChains(Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[0 + args.length];
		System.arraycopy(args, 0, all, 0, args.length);

		return invokeMethod("groovy/rainmaker/core/EventChains.groovy", "getEventChains", all);
	}

}
