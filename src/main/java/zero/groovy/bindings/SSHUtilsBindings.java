/*
 * Makes the Groovy script groovy/rainmaker/core/SSHUtils.groovy callable by name from other
 * scripts. addVariables puts three MethodClosures, bound to one shared instance, into a caller's
 * variable map. Each bound method packs its arguments into an Object array in parameter order and
 * forwards it, with the script path and its own name, to the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class SSHUtilsBindings extends InvokeBindings
{
	/**
	 * Declared ahead of the static block so that the closures capture this instance and not null.
	 */
	private static final SSHUtilsBindings SINGLETON = new SSHUtilsBindings();
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static
	{
		METHOD_CLOSURES.put("keygen", new MethodClosure(SINGLETON, "keygen"));
		METHOD_CLOSURES.put("fingerprint", new MethodClosure(SINGLETON, "fingerprint"));
		METHOD_CLOSURES.put("keygen_java", new MethodClosure(SINGLETON, "keygen_java"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map)
	{
		super.addVariables(map);
		
		map.putAll(METHOD_CLOSURES);
	}
	
	/**
	 * path goes to index 0 and passphrase to index 1, with extras from index 2; keygen(p, s) sends
	 * a length-2 array.
	 */
	public Object keygen(Object path, Object passphrase, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2 + args.length];
		int i = 0;
		invokeArgsArray[i] = path;
		i++;
		invokeArgsArray[i] = passphrase;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SSHUtils.groovy", "keygen", invokeArgsArray);
	}
	
	public Object fingerprint(Object publicKeyUrl, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1 + args.length];
		int i = 0;
		invokeArgsArray[i] = publicKeyUrl;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SSHUtils.groovy", "fingerprint", invokeArgsArray);
	}
	
	/**
	 * Takes no arguments and forwards an empty array, so the script method receives none.
	 */
	public Object keygen_java() throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[0];
		
		return invokeMethod("groovy/rainmaker/core/SSHUtils.groovy", "keygen_java", invokeArgsArray);
	}
}
