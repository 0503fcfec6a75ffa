package zero.core.handlers;

import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

/**
 * Common runner for handlers that execute a runnable stored in the global context.
 */
abstract public class RunnableHandler {

	public static final String RUNNABLE = "runnable";

	ParsedURI _RUNNABLE = URIParser.parse("/event/runnable");
	
	/**
	 * Runs the runnable (if it exists)
	 */
	@SuppressWarnings("unchecked")
	protected void run() {
		// A missing runnable is skipped. A stored value that is not a Runnable fails with
		// ClassCastException.
		Runnable r = (Runnable)GlobalContext.zget(_RUNNABLE, null);
		if(r != null){
			r.run();
		}
    }
}
