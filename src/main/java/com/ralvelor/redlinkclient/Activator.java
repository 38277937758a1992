package com.ralvelor.redlinkclient;

/**
 * The library's shared instance, used for logging. It runs without an OSGi framework, so logged
 * messages go to standard error.
 */
public class Activator {

	private static final Activator plugin = new Activator();

	/**
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Log a message.
	 */
	public void log(String message) {
		System.err.println(message);
	}

	/**
	 * Log a message and the stack trace of the exception that caused it.
	 */
	public void log(String message, Throwable exception) {
		log(message);
		if (exception != null) {
			exception.printStackTrace();
		}
	}
}
