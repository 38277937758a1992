package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This packet object is used to request the SWO buffer content from the probe.
 */
public class RequestSwoRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<byte[]> drm;
	public RequestSwoRedlinkPacket(DataRequestMonitor<byte[]> drm) {
		this.drm = drm;
		this.header = RedlinkPacketTypes.REQUEST_SWO.getId();
		this.param[3] = 100;
	}

	@Override
	public void handleReply(byte[] packet) {
		this.extractReply(packet);
		if( drm  != null) {
			// The monitor receives only the payload, not this packet, so isMore() and
			// getSwoBytes() are not visible through it.
			drm.done(replyPayload);
		}
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", 0 , "Problem obtaining SWO buffer content." , exception));
		}
	}
	
	/**
	 * @return the advertised number of bytes returned by the probe
	 */
	public int getSwoBytes() {
		return this.replyParam[0];
	}
	
	/**
	 * @return the SWO data
	 */
	public byte[] getSwoData() {
		return this.replyPayload;
	}
	
	/**
	 * @return True if there is more data to fulfill this request.
	 */
	public boolean isMore() {
		// A non-zero replyParam[1] means the probe has more data than this reply carried.
		if (this.replyParam[1] != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int expectedReplyLength() {
		// -1 instead of a fixed size, because the amount of SWO data varies per reply.
		return -1;
	}
}
