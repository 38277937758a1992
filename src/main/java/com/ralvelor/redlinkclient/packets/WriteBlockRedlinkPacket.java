/*
 * Builds a WRITE_BLOCK request that carries a byte array as its payload to an address. A reply
 * completes the monitor with this packet, and a failure completes it with an error status.
 */
package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WriteBlockRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<WriteBlockRedlinkPacket> drm;
	
	public WriteBlockRedlinkPacket(int address, int numBytes, byte[] data, DataRequestMonitor<WriteBlockRedlinkPacket> drm) {
		this.header = RedlinkPacketTypes.WRITE_BLOCK.getId();
		this.param[2] = address;
		this.param[3] = numBytes;
		// 28 byte packet header plus the payload
		this.param[MESSAGE_SIZE_INDEX] = SIMPLE_PARAMBLOCK_SIZE + data.length;
		// The array reference is stored as given; it is not copied here.
		this.payload = data;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		this.extractReply(packet);		
		// A non-null monitor is required, because neither this method nor handleFailure checks for
		// null.
		drm.done(this);
	}

	@Override
	public void handleFailure(IOException exception) {
		drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", "Unable to read block." , exception));

	}

}
