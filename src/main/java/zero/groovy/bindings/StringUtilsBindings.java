/*
 * Forwards the string helpers in groovy/rainmaker/core/StringUtils.groovy to scripts that receive
 * this class's variables. The static block binds five MethodClosures to the shared instance, and
 * addVariables writes them over whatever the superclass or caller already put under those names.
 * Each method then wraps its arguments in an Object array and calls the inherited invokeMethod
 * with the script path and its own name. None of these methods takes varargs, so each array has a
 * fixed length.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class StringUtilsBindings extends InvokeBindings
{
	/**
	 * Declared ahead of the static block so that the closures capture this instance and not null.
	 */
	private static final StringUtilsBindings SINGLETON = new StringUtilsBindings();
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static
	{
		METHOD_CLOSURES.put("capitalize", new MethodClosure(SINGLETON, "capitalize"));
		METHOD_CLOSURES.put("matchCase", new MethodClosure(SINGLETON, "matchCase"));
		METHOD_CLOSURES.put("singularize", new MethodClosure(SINGLETON, "singularize"));
		METHOD_CLOSURES.put("pluralize", new MethodClosure(SINGLETON, "pluralize"));
		METHOD_CLOSURES.put("normalizeForGC", new MethodClosure(SINGLETON, "normalizeForGC"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map)
	{
		super.addVariables(map);
		
		map.putAll(METHOD_CLOSURES);
	}
	
	/**
	 * A single-element array holds s whatever its type; nothing here converts it to a String.
	 */
	public Object capitalize(Object s) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1];
		int i = 0;
		invokeArgsArray[i] = s;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/StringUtils.groovy", "capitalize", invokeArgsArray);
	}
	
	/**
	 * s goes to index 0 and match to index 1, and the script method receives them in that order.
	 */
	public Object matchCase(Object s, Object match) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2];
		int i = 0;
		invokeArgsArray[i] = s;
		i++;
		invokeArgsArray[i] = match;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/StringUtils.groovy", "matchCase", invokeArgsArray);
	}
	
	public Object singularize(Object s) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1];
		int i = 0;
		invokeArgsArray[i] = s;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/StringUtils.groovy", "singularize", invokeArgsArray);
	}
	
	public Object pluralize(Object s) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1];
		int i = 0;
		invokeArgsArray[i] = s;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/StringUtils.groovy", "pluralize", invokeArgsArray);
	}
	
	/**
	 * id is forwarded alone, as given, in a one-element array.
	 */
	public Object normalizeForGC(Object id) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1];
		int i = 0;
		invokeArgsArray[i] = id;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/StringUtils.groovy", "normalizeForGC", invokeArgsArray);
	}
}
