/*
 * Gives scripts a whileRunning variable that forwards to groovy/rainmaker/core/ThreadUtils.groovy
 * through the inherited invokeMethod, using a MethodClosure bound to one shared instance.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class ThreadUtilsBindings extends InvokeBindings
{
	private static final ThreadUtilsBindings SINGLETON = new ThreadUtilsBindings();
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static
	{
		METHOD_CLOSURES.put("whileRunning", new MethodClosure(SINGLETON, "whileRunning"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map)
	{
		super.addVariables(map);
		
		map.putAll(METHOD_CLOSURES);
	}
	
	/**
	 * process, period and closure are passed as a three-element array in that order; nothing here
	 * checks their types or runs the closure.
	 */
	public Object whileRunning(Object process, Object period, Object closure) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[3];
		int i = 0;
		invokeArgsArray[i] = process;
		i++;
		invokeArgsArray[i] = period;
		i++;
		invokeArgsArray[i] = closure;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/ThreadUtils.groovy", "whileRunning", invokeArgsArray);
	}
}
