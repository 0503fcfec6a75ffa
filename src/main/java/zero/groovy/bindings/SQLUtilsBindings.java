/*
 * Exposes the operations of the Groovy script groovy/rainmaker/core/SQLUtils.groovy to other
 * scripts as plain variables. A static block wraps each forwarding method of one shared instance
 * in a MethodClosure keyed by that method's name, and addVariables copies those closures into a
 * caller's variable map. When a script calls one of those names, the closure runs the matching
 * Java method. That method packs its fixed arguments and any trailing varargs, in order, into one
 * Object array and passes it, with the script path and the same method name, to the inherited
 * invokeMethod, whose result is returned as is.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class SQLUtilsBindings extends InvokeBindings
{
	/**
	 * Static initializers run in textual order, so this instance exists before the static block
	 * runs; if this field were declared after the block, every MethodClosure would capture null as
	 * its owner.
	 */
	private static final SQLUtilsBindings SINGLETON = new SQLUtilsBindings();
	/**
	 * Filled once during class initialization and then only read, so every call to addVariables on
	 * any instance shares it; each key must match a public method name below, or calling that
	 * closure finds no method to run.
	 */
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	/**
	 * Fifteen entries, one per forwarding method, each bound to SINGLETON rather than to whichever
	 * instance later calls addVariables.
	 */
	static
	{
		METHOD_CLOSURES.put("createResource", new MethodClosure(SINGLETON, "createResource"));
		METHOD_CLOSURES.put("decrementResourceCounter", new MethodClosure(SINGLETON, "decrementResourceCounter"));
		METHOD_CLOSURES.put("deleteResource", new MethodClosure(SINGLETON, "deleteResource"));
		METHOD_CLOSURES.put("deleteAllResources", new MethodClosure(SINGLETON, "deleteAllResources"));
		METHOD_CLOSURES.put("getAndDeleteResource", new MethodClosure(SINGLETON, "getAndDeleteResource"));
		METHOD_CLOSURES.put("getAndUpdateResource", new MethodClosure(SINGLETON, "getAndUpdateResource"));
		METHOD_CLOSURES.put("getJoinedResources", new MethodClosure(SINGLETON, "getJoinedResources"));
		METHOD_CLOSURES.put("getResource", new MethodClosure(SINGLETON, "getResource"));
		METHOD_CLOSURES.put("getResourceCount", new MethodClosure(SINGLETON, "getResourceCount"));
		METHOD_CLOSURES.put("getResourceField", new MethodClosure(SINGLETON, "getResourceField"));
		METHOD_CLOSURES.put("getResources", new MethodClosure(SINGLETON, "getResources"));
		METHOD_CLOSURES.put("incrementResourceCounter", new MethodClosure(SINGLETON, "incrementResourceCounter"));
		METHOD_CLOSURES.put("inTransaction", new MethodClosure(SINGLETON, "inTransaction"));
		METHOD_CLOSURES.put("updateResource", new MethodClosure(SINGLETON, "updateResource"));
		METHOD_CLOSURES.put("updateResources", new MethodClosure(SINGLETON, "updateResources"));
	}
	
	/**
	 * Superclass entries go in first, so putAll then replaces any of them, or any key already in
	 * map, that has the same name as one of these closures.
	 */
	@Override
	public void addVariables(Map<String, Object> map)
	{
		super.addVariables(map);
		
		map.putAll(METHOD_CLOSURES);
	}
	
	/**
	 * Puts parentId, resource and overwrite at indexes 0 to 2 and copies the varargs after them;
	 * createResource(p, r, true, "a", "b") sends [p, r, true, "a", "b"], and with no extras the
	 * array is exactly length 3. If args itself is null, reading args.length throws
	 * NullPointerException before anything is invoked.
	 */
	public Object createResource(Object parentId, Object resource, Object overwrite, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[3 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resource;
		i++;
		invokeArgsArray[i] = overwrite;
		i++;
		// Here i is 3, so extras start right after the fixed arguments; a zero-length copy leaves
		// the array unchanged.
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "createResource", invokeArgsArray);
	}
	
	/**
	 * A fixed two-slot array with key first and parentId second. The script receives arguments by
	 * position, unlike the parentId-first methods, as do getResourceCount and
	 * incrementResourceCounter.
	 */
	public Object decrementResourceCounter(Object key, Object parentId) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2];
		int i = 0;
		invokeArgsArray[i] = key;
		i++;
		invokeArgsArray[i] = parentId;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "decrementResourceCounter", invokeArgsArray);
	}
	
	public Object deleteResource(Object parentId, Object resourceName) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resourceName;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "deleteResource", invokeArgsArray);
	}
	
	/**
	 * Only parentId is fixed; deleteAllResources(p) sends [p], and deleteAllResources(p, x) sends
	 * [p, x].
	 */
	public Object deleteAllResources(Object parentId, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "deleteAllResources", invokeArgsArray);
	}
	
	public Object getAndDeleteResource(Object parentId, Object resourceName, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resourceName;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getAndDeleteResource", invokeArgsArray);
	}
	
	/**
	 * Four fixed values in declaration order, then extras from index 4; getAndUpdateResource(p, n,
	 * f, c) sends a length-4 array.
	 */
	public Object getAndUpdateResource(Object parentId, Object resourceName, Object fields, Object criteria, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[4 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resourceName;
		i++;
		invokeArgsArray[i] = fields;
		i++;
		invokeArgsArray[i] = criteria;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getAndUpdateResource", invokeArgsArray);
	}
	
	/**
	 * Five fixed values fill indexes 0 to 4, so the first extra argument lands at index 5.
	 */
	public Object getJoinedResources(Object parentId, Object relationTableName, Object relationSourceKey, Object relationJoinKey, Object relationDestinationKey, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[5 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = relationTableName;
		i++;
		invokeArgsArray[i] = relationSourceKey;
		i++;
		invokeArgsArray[i] = relationJoinKey;
		i++;
		invokeArgsArray[i] = relationDestinationKey;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getJoinedResources", invokeArgsArray);
	}
	
	public Object getResource(Object parentId, Object resourceId, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resourceId;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getResource", invokeArgsArray);
	}
	
	public Object getResourceCount(Object key, Object parentId, Object defaultValue) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[3];
		int i = 0;
		invokeArgsArray[i] = key;
		i++;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = defaultValue;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getResourceCount", invokeArgsArray);
	}
	
	/**
	 * Takes no varargs, so the array is always length 4, with defaultValue last.
	 */
	public Object getResourceField(Object parentId, Object resourceName, Object fieldName, Object defaultValue) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[4];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resourceName;
		i++;
		invokeArgsArray[i] = fieldName;
		i++;
		invokeArgsArray[i] = defaultValue;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getResourceField", invokeArgsArray);
	}
	
	/**
	 * The parameter named args is a single fixed value at index 1, not the varargs. The trailing
	 * values arrive as args2 and are copied from index 3, so getResources(p, a, c, x) sends [p, a,
	 * c, x].
	 */
	public Object getResources(Object parentId, Object args, Object criteria, Object... args2) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[3 + args2.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = args;
		i++;
		invokeArgsArray[i] = criteria;
		i++;
		System.arraycopy(args2, 0, invokeArgsArray, i, args2.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "getResources", invokeArgsArray);
	}
	
	public Object incrementResourceCounter(Object key, Object parentId, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2 + args.length];
		int i = 0;
		invokeArgsArray[i] = key;
		i++;
		invokeArgsArray[i] = parentId;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "incrementResourceCounter", invokeArgsArray);
	}
	
	/**
	 * The closure object is forwarded as the only element; this class never runs it itself.
	 */
	public Object inTransaction(Object closure) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[1];
		int i = 0;
		invokeArgsArray[i] = closure;
		i++;
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "inTransaction", invokeArgsArray);
	}
	
	public Object updateResource(Object parentId, Object resource, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[2 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = resource;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "updateResource", invokeArgsArray);
	}
	
	/**
	 * Same layout as createResource: three fixed values, then extras from index 3.
	 */
	public Object updateResources(Object parentId, Object fields, Object criteria, Object... args) throws FileNotFoundException, NoSuchMethodException
	{
		Object[] invokeArgsArray = new Object[3 + args.length];
		int i = 0;
		invokeArgsArray[i] = parentId;
		i++;
		invokeArgsArray[i] = fields;
		i++;
		invokeArgsArray[i] = criteria;
		i++;
		System.arraycopy(args, 0, invokeArgsArray, i, args.length);
		
		return invokeMethod("groovy/rainmaker/core/SQLUtils.groovy", "updateResources", invokeArgsArray);
	}
}
