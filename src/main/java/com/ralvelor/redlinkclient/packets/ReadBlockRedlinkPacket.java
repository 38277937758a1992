package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReadBlockRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<ReadBlockRedlinkPacket> drm;

	/**
	 * Read the given number of bytes starting at the given address. The
	 * address is stored in {@link #param} [2] and the byte count in [3].
	 */
	public ReadBlockRedlinkPacket(int address, int bytes, DataRequestMonitor<ReadBlockRedlinkPacket> drm) {
		super();
		header = RedlinkPacketTypes.READ_BLOCK.getId();
		param[2] = address;
		param[3] = bytes;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
		if (drm != null) {
			drm.done(this);
		}
	}

	public byte[] getData() {
		// Empty until a reply with payload arrives; returns the packet's own array, not a copy.
		return replyPayload;
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient",
					"Unable to read word."
					, exception));
		}
	}

	@Override
	public int expectedReplyLength() {
		// Fixed reply size: the 28-byte block plus the requested byte count, e.g. reading 64 bytes
		// expects 92.
		return SIMPLE_PARAMBLOCK_SIZE + param[3];
	}
	
	
}
