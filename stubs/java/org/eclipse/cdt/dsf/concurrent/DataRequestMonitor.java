/*
 * Stand-in for Eclipse CDT's DSF DataRequestMonitor, which no registry serves: only the members
 * this library and its callers use.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Receives the result of a request, data or an error status, and then runs
 * {@link #handleCompleted()} on its executor.
 */
public class DataRequestMonitor<V> {

	private final Executor executor;
	private V data;
	private IStatus status = Status.OK_STATUS;

	/**
	 * @param executor runs {@link #handleCompleted()}
	 * @param parent not used by this stand-in; callers pass null
	 */
	public DataRequestMonitor(Executor executor, DataRequestMonitor<?> parent) {
		this.executor = executor;
	}

	/**
	 * Record the request's data and complete the monitor.
	 */
	public void done(V data) {
		this.data = data;
		complete();
	}

	/**
	 * Record the request's status and complete the monitor.
	 */
	public void done(IStatus status) {
		this.status = status;
		complete();
	}

	private void complete() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handleCompleted();
			}
		});
	}

	/**
	 * Called on the executor once the monitor is done; empty, for callers to override.
	 */
	protected void handleCompleted() {
	}

	/**
	 * @return the data given to {@link #done(Object)}, or null
	 */
	public V getData() {
		return data;
	}

	/**
	 * @return the status given to {@link #done(IStatus)}, OK until then
	 */
	public IStatus getStatus() {
		return status;
	}

	/**
	 * @return true unless the status is an error or a cancellation
	 */
	public boolean isSuccess() {
		return status.isOK();
	}
}
