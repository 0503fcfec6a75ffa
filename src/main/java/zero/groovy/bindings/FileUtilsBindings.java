/*
 * Lets Groovy scripts call file helpers from one Groovy script by short names such as copyFile or
 * unzipFile. addVariables puts a map of closures into the script variables; each closure calls a
 * method on one shared instance. That method packs its fixed parameters and any extra arguments
 * into one array and hands it, with the script path and method name, to the inherited
 * invokeMethod. The typed methods cast the result.
 */
package zero.groovy.bindings;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class FileUtilsBindings extends InvokeBindings {
	/**
	 * Must be declared before the static block, or the closures would be bound to null.
	 */
	private static final FileUtilsBindings SINGLETON = new FileUtilsBindings();
	private static final Map<String,Object> METHOD_CLOSURES = new HashMap<String,Object>();

	static {
		METHOD_CLOSURES.put("clean", new MethodClosure(SINGLETON, "clean"));
		METHOD_CLOSURES.put("copyDir", new MethodClosure(SINGLETON, "copyDir"));
		METHOD_CLOSURES.put("copyFile", new MethodClosure(SINGLETON, "copyFile"));
		METHOD_CLOSURES.put("copyAndDigestFile", new MethodClosure(SINGLETON, "copyAndDigestFile"));
		METHOD_CLOSURES.put("deleteDir", new MethodClosure(SINGLETON, "deleteDir"));
		METHOD_CLOSURES.put("deleteFile", new MethodClosure(SINGLETON, "deleteFile"));
		METHOD_CLOSURES.put("unzipFile", new MethodClosure(SINGLETON, "unzipFile"));
		METHOD_CLOSURES.put("expandGzip", new MethodClosure(SINGLETON, "expandGzip"));
		METHOD_CLOSURES.put("expandUrl", new MethodClosure(SINGLETON, "expandUrl"));
		METHOD_CLOSURES.put("expandFile", new MethodClosure(SINGLETON, "expandFile"));
		METHOD_CLOSURES.put("compressDir", new MethodClosure(SINGLETON, "compressDir"));
		METHOD_CLOSURES.put("digestFile", new MethodClosure(SINGLETON, "digestFile"));
		METHOD_CLOSURES.put("relativePath", new MethodClosure(SINGLETON, "relativePath"));
	}

	@Override
	public void addVariables(Map<String,Object> variables) {
		// putAll runs after the base variables are added, so a key the base class already set with
		// one of these names is replaced by the closure.
		super.addVariables(variables);
		variables.putAll(METHOD_CLOSURES);
	}

	/**
	 * The fixed parameter goes first and the extras follow unchanged: clean(d, x, y) yields the
	 * array [d, x, y], three elements long.
	 */
	public List clean(File dir, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[1 + args.length];
		all[0] = dir;
		System.arraycopy(args, 0, all, 1, args.length);

		// A non-null result that is not a List throws ClassCastException here; a null result is
		// returned as null.
		return (List)invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "clean", all);
	}

	public void copyDir(File from, File to) throws FileNotFoundException, NoSuchMethodException {
		invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "copyDir", new Object[] 
			{from, to});
	}

	/**
	 * Both files take the first two slots; copyFile(a, b, opt) yields [a, b, opt].
	 */
	public void copyFile(File from, File to, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = from;
		all[1] = to;
		System.arraycopy(args, 0, all, 2, args.length);

		invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "copyFile", all);
	}

	public byte[] copyAndDigestFile(File from, File to, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = from;
		all[1] = to;
		System.arraycopy(args, 0, all, 2, args.length);

		return (byte[])invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "copyAndDigestFile", all);
	}

	/**
	 * Both delete methods return the script's Boolean result unchanged, including null.
	 */
	public Boolean deleteDir(File dir) throws FileNotFoundException, NoSuchMethodException {
		return (Boolean)invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "deleteDir", new Object[] 
			{dir});
	}

	public Boolean deleteFile(File file) throws FileNotFoundException, NoSuchMethodException {
		return (Boolean)invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "deleteFile", new Object[] 
			{file});
	}

	/**
	 * Takes plain Objects rather than File, so the script receives whatever argument types the
	 * caller passed.
	 */
	public Object unzipFile(Object zip, Object dir, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = zip;
		all[1] = dir;
		System.arraycopy(args, 0, all, 2, args.length);

		return invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "unzipFile", all);
	}

	public Object expandGzip(Object gzip, Object target) throws FileNotFoundException, NoSuchMethodException {
		return invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "expandGzip", new Object[] 
			{gzip, target});
	}

	public Object expandUrl(URL url, File dir, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = url;
		all[1] = dir;
		System.arraycopy(args, 0, all, 2, args.length);

		return invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "expandUrl", all);
	}

	public Object expandFile(File archive, File dir, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = archive;
		all[1] = dir;
		System.arraycopy(args, 0, all, 2, args.length);

		return invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "expandFile", all);
	}

	public void compressDir(File dir, File zip, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[2 + args.length];
		all[0] = dir;
		all[1] = zip;
		System.arraycopy(args, 0, all, 2, args.length);

		invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "compressDir", all);
	}

	/**
	 * The digest bytes are whatever byte array the script returns; with no extra arguments the
	 * array holds only the file.
	 */
	public byte[] digestFile(File file, Object... args) throws FileNotFoundException, NoSuchMethodException {
		Object[] all = new Object[1 + args.length];
		all[0] = file;
		System.arraycopy(args, 0, all, 1, args.length);

		return (byte[])invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "digestFile", all);
	}

	public String relativePath(File base, File file) throws FileNotFoundException, NoSuchMethodException {
		return (String)invokeMethod("groovy/rainmaker/core/FileUtils.groovy", "relativePath", new Object[] 
			{base, file});
	}

}
