package zero.core.handlers;

/**
 * Handler invoked when a request ends; runs the runnable registered
 * in the global context, if any.
 */
public class RequestEndHandler extends RunnableHandler {

	/**
	 * Ends in ".class" so that JavaInterpreter strips the suffix and loads this class by name.
	 */
	public static final String HANDLER = RequestEndHandler.class.getCanonicalName() + ".class";

	/**
	 *
	 * On Request end.
	 */
	public void onRequestEnd() {
		run();
	}
}
