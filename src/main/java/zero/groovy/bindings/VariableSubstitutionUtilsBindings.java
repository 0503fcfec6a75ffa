/*
 * Gives scripts a substituteVariable variable whose calls go, through a MethodClosure on one
 * shared instance, to groovy/rainmaker/core/VariableSubstitutionUtils.groovy via the inherited
 * invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class VariableSubstitutionUtilsBindings extends InvokeBindings
{
	private static final VariableSubstitutionUtilsBindings SINGLETON = new VariableSubstitutionUtilsBindings();
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static
	{
		METHOD_CLOSURES.put("substituteVariable", new MethodClosure(SINGLETON, "substituteVariable"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map)
	{
		super.addVariables(map);
		
		map.putAll(METHOD_CLOSURES);
	}
	
	/**
	 * value is placed at index 0 and variables at index 1 of a fixed two-element array, and both
	 * are forwarded as given.
	 */
	public Object substituteVariable(Object value, Object variables) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2];
		int i = 0;
		invokeArgsArray[i] = value;
		i++;
		invokeArgsArray[i] = variables;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/VariableSubstitutionUtils.groovy", "substituteVariable", invokeArgsArray);
	}
}
