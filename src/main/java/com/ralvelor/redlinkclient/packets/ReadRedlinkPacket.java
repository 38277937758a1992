/*
 * Builds a memory read of 1, 2 or 4 bytes at an address and returns the parsed reply through an
 * optional DSF monitor. The constructor checks the size, picks the READ8, READ16 or READ32 header,
 * and puts the address in param slot 2 and the size in slot 3. handleReply parses the reply with
 * extractReply and then completes the monitor with this packet, so callers read the value through
 * the getters. handleFailure completes the monitor with an error status instead.
 */
package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A generic read packet. Size can be 1, 2, or 4 bytes.
 */
public class ReadRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<ReadRedlinkPacket> drm;

	public ReadRedlinkPacket(int address, int size, DataRequestMonitor<ReadRedlinkPacket> drm) {
		if (size != 1 && size != 2 && size != 4) {
			throw new IllegalArgumentException("Invalid size passed: must be 1, 2, or 4 bytes. Got :" + size);
		}
		// The size was already checked above, so makeHeader's own exception cannot fire from this
		// constructor.
		header = makeHeader(size);


		this.param[2] = address;
		this.param[3] = size;
		
		this.drm = drm;
	}

	private int makeHeader(int size) {

		if (size == 1) {
			return RedlinkPacketTypes.READ8.getId();
		} else if (size == 2) {
			return RedlinkPacketTypes.READ16.getId();
		} else if (size == 4) {
			return RedlinkPacketTypes.READ32.getId();
		} else {
			throw new IllegalArgumentException("Invalid size passed: must be 1, 2, or 4 bytes. Got :" + size);
		}
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
			
		// The monitor is optional; without one the reply is still parsed but no caller is
		// notified.
		if (drm != null ) {
			drm.done(this);
		}
	}

	/**
	 * @return full word read back
	 */
	public int getWord() {
		return replyParam[3];
	}
	
	/**
	 * @return the lower half word read back
	 */
	public short getHalfWord() {
		// Masks and then narrows, so a replyParam[3] of 0x1234ABCD gives (short)0xABCD, which is
		// -21555.
		return (short)(replyParam[3] & 0xffff);
	}
	
	/**
	 * @return the lowest byte read back
	 */
	public byte getByte() {
		return (byte)(replyParam[3] & 0xff);
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", "Unable to read word." , exception));
		}
	}
}
