package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestDwtRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<RequestDwtRedlinkPacket> drm;
	private boolean didGetDwt = false;
	
	/**
	 * Construct a packet for requesting a DWT access object.
	 * @param dwtId
	 * @param drm
	 */
	public RequestDwtRedlinkPacket(int dwtId, DataRequestMonitor<RequestDwtRedlinkPacket> drm) {
		header = RedlinkPacketTypes.REQUEST_DWT.getId();
		// param[2] holds the id of the DWT to request.
		param[2] = dwtId;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		this.extractReply(packet);
		
		// The flag is set before the monitor completes, so a callback can already rely on
		// gotDwt(); only a zero status counts as acquired.
		if (status == 0) {
			/* no error => got the DWT */
			didGetDwt = true;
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
	 * @return true if the DWT was acquired
	 */
	public boolean gotDwt() {
		return didGetDwt;
	}
}
