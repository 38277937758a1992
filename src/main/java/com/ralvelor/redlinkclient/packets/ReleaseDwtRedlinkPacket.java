package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReleaseDwtRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<ReleaseDwtRedlinkPacket> drm;
	private boolean didReleaseOk = false;
	
	/**
	 * Construct a packet for releasing a DWT access object.
	 * @param dwtId
	 * @param drm
	 */
	public ReleaseDwtRedlinkPacket(int dwtId, DataRequestMonitor<ReleaseDwtRedlinkPacket> drm) {
		// param[2] holds the DWT id, the same slot RequestDwtRedlinkPacket fills.
		header = RedlinkPacketTypes.RELEASE_DWT.getId();
		param[2] = dwtId;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		this.extractReply(packet);

		// Only a zero status counts as released; on a non-zero status or a transport failure the
		// flag stays false.
		if (status == 0) {
			/* no error */
			didReleaseOk = true;
		}

		if (drm != null) {
			drm.done(this);
		}
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", "Unable to read word." , exception));
		}
	}
	
	/**
	 * @return true if we were able to release the DWT
	 */
	public boolean didReleaseOk() {
		return didReleaseOk;
	}
}
