package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Request the buffer content from the voltage monitoring
 */
public class VoltageBufferRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<byte[]> drm;
	public VoltageBufferRedlinkPacket(int probeIndex, int bufferSize, DataRequestMonitor<byte[]> drm) {
		this.drm = drm;
		this.header = RedlinkPacketTypes.VOLTAGE_GET_BUFFER.getId();
		// Unlike the memory packets, the probe index goes in param[0] and the requested buffer
		// size in param[3].
		this.param[0] = probeIndex;
		this.param[3] = bufferSize;
	}

	@Override
	public void handleReply(byte[] packet) {
		this.extractReply(packet);
		if( drm  != null) {
			// Only the payload reaches the monitor, so isMore() has to be read from this packet
			// directly.
			drm.done(replyPayload);
		}
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", 0 , "Problem obtaining power usage buffer content." , exception));
		}
	}
	
	/**
	 * @return the advertised number of bytes returned by the probe
	 */
	public int getSwoBytes() {
		// Despite the name, this returns the advertised byte count of the voltage buffer from
		// replyParam[0].
		return this.replyParam[0];
	}
	
	/**
	 * @return the buffer data
	 */
	public byte[] getSwoData() {
		return this.replyPayload;
	}
	
	/**
	 * @return True if there is more data to fulfill this request.
	 */
	public boolean isMore() {
		if (this.replyParam[1] != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int expectedReplyLength() {
		// -1 as in the SWO request: the reply size depends on the buffered data.
		return -1;
	}
}
