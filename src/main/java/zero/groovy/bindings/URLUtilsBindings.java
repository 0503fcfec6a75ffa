/*
 * Lets scripts call setPasswordAuth and clearPasswordAuth, which forward to
 * groovy/rainmaker/core/URLUtils.groovy. addVariables adds two MethodClosures bound to a shared
 * instance, and each method builds an Object array from its parameters and passes it to the
 * inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class URLUtilsBindings extends InvokeBindings
{
	private static final URLUtilsBindings SINGLETON = new URLUtilsBindings();
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static
	{
		METHOD_CLOSURES.put("setPasswordAuth", new MethodClosure(SINGLETON, "setPasswordAuth"));
		METHOD_CLOSURES.put("clearPasswordAuth", new MethodClosure(SINGLETON, "clearPasswordAuth"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map)
	{
		super.addVariables(map);
		
		map.putAll(METHOD_CLOSURES);
	}
	
	/**
	 * The array order is urlString, username, password, and the values are passed as given, with
	 * no checks here.
	 */
	public Object setPasswordAuth(Object urlString, Object username, Object password) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[3];
		int i = 0;
		invokeArgsArray[i] = urlString;
		i++;
		invokeArgsArray[i] = username;
		i++;
		invokeArgsArray[i] = password;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/URLUtils.groovy", "setPasswordAuth", invokeArgsArray);
	}
	
	/**
	 * Only the URL string is forwarded, as a one-element array.
	 */
	public Object clearPasswordAuth(Object urlString) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1];
		int i = 0;
		invokeArgsArray[i] = urlString;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/URLUtils.groovy", "clearPasswordAuth", invokeArgsArray);
	}
}
