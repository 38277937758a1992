package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Configures the given probe and core with a priority and buffer size. The
 * monitor receives the status returned by the server.
 *
 */
public class ConfigureRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<Integer> drm;

	/**
	 * Same core-then-probe argument order as CloseConnectionRedlinkPacket; param[0] holds the
	 * probe, param[1] the core.
	 */
	public ConfigureRedlinkPacket(int coreIndex, int probeIndex, int priority, int bufferSize, DataRequestMonitor<Integer> drm) {
		super();
		header = RedlinkPacketTypes.CONFIGURE.getId();
		param[0] = probeIndex;
		param[1] = coreIndex;
		param[2] = priority;
		param[3] = bufferSize;
		param[4] = 0; // always 0
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
		// The monitor gets the raw server status; a non-zero value still arrives through
		// done(Integer), not as an error Status.
		if (drm != null) {
			drm.done(status);
		}
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", 0,
					"Problem communicating with server when configuring probe."
					, exception));
		}
	}

	
}
