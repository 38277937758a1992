/*
 * Stand-in for Eclipse CDT's DSF ImmediateExecutor, which no registry serves.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * An executor that runs each task at once on the calling thread.
 */
public class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor instance = new ImmediateExecutor();

	/**
	 * @return the shared instance
	 */
	public static ImmediateExecutor getInstance() {
		return instance;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
