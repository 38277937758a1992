package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MaskedWriteRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<MaskedWriteRedlinkPacket> drm;

	/**
	 * Write a masked value to the given address.
	 * 
	 * @param address the address to write to .
	 * @param size number of bytes to write - 1, 2 or 4
	 * @param value the value to write
	 * @param mask the mask applied to the write
	 * @param drm command monitor to be called when the reply is received
	 */
	public MaskedWriteRedlinkPacket(int address, int size, int value, int mask, DataRequestMonitor<MaskedWriteRedlinkPacket> drm) {
		super();

		// Checked before any field is set, so a bad size throws before the packet exists.
		if ((size != 1) && (size != 2) && (size != 4)) {
			throw new IllegalArgumentException("Invalid size passed: must be 1, 2, or 4 bytes. Got :"+size);
		}

		header = RedlinkPacketTypes.MASKED_WRITE.getId();
		// Here param[0] and param[1] hold mask and size, not probe and core; a RedlinkClient with
		// rewriting enabled would replace them.
		param[0] = mask;
		param[1] = size;
		param[2] = address;
		param[3] = value;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
		if (drm != null) {
			// Passes the packet itself, so the caller reads status and reply params from it.
			drm.done(this);
		}
	}
	


	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient",
					"Unable to perform masked write."
					, exception));
		}
	}
}
