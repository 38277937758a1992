/*
 * Builds a 1, 2 or 4 byte memory write. makeHeader encodes the width as a WRITE8, WRITE16 or
 * WRITE32 header, and the address and value go in param slots 2 and 3. A reply is parsed and then
 * completes the optional monitor with this packet. A failure completes the monitor with an error
 * status.
 */
package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Generic Write packet, allows for writing 1, 2 or 4 bytes
 */
public class WriteRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<WriteRedlinkPacket> drm;

	public WriteRedlinkPacket(int address, int size, int value, DataRequestMonitor<WriteRedlinkPacket> drm) {
		// An unsupported size, such as 3, throws IllegalArgumentException here before any
		// parameter is set.
		header = makeHeader(size);

		this.param[2] = address;
		// The whole int is stored; nothing here masks it down to the chosen width.
		this.param[3] = value;
		this.drm = drm;
	}

	private int makeHeader(int size) {
		if (size == 1) {
			return RedlinkPacketTypes.WRITE8.getId();
		} else if (size == 2) {
			return RedlinkPacketTypes.WRITE16.getId();
		} else if (size == 4) {
			return RedlinkPacketTypes.WRITE32.getId();
		} else {
			throw new IllegalArgumentException("Invalid size passed: must be 1, 2, or 4 bytes. Got :" + size);
		}
	}

	@Override
	public void handleReply(byte[] packet) {
		super.extractReply(packet);

		// Without a monitor the reply is still parsed, but no caller is told.
		if (drm != null)
			drm.done(this);
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", "Unable to write word." , exception));
		}
	}
}
