/*
 * Builds the request that closes a probe/core connection. It reports the server status, or an
 * error status on I/O failure, to an optional monitor.
 */
package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Packet to close the connection to the given probe. 
 *
 */
public class CloseConnectionRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<Integer> drm;

	public CloseConnectionRedlinkPacket(int coreIndex, int probeIndex, DataRequestMonitor<Integer> drm) {
		super();
		header = RedlinkPacketTypes.CLOSE.getId();
		// The probe goes in param 0 and the core in param 1, although the constructor takes the
		// core first.
		param[0] = probeIndex;
		param[1] = coreIndex;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
		if (drm != null) {
			// A nonzero server status is still delivered as data, not as an error.
			drm.done(status);
		}
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", 0,
					"Problem communicating with server when closing connection."
					, exception));
		}
	}

}
