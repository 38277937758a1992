package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A repeated read is a read of the same address repeated n times,
 * with the reply containing the series of values read.
 * 
 * Note: this packet is only for 32 bit reads of the same address.
 */
public class RepeatedReadRedlinkPacket extends AbstractRedlinkPacket {

	private final DataRequestMonitor<RepeatedReadRedlinkPacket> drm;

	/**
	 * Constructs a packet for reading a particular address and number of words
	 * back to back.
	 * 
	 * @param address
	 * @param words number of words to read
	 * @param drm
	 */
	public RepeatedReadRedlinkPacket(int address, int words, DataRequestMonitor<RepeatedReadRedlinkPacket> drm) {
		header = RedlinkPacketTypes.REPEATED_READ32.getId();
		this.param[2] = address;
		// param[3] is a word count, not a byte count; expectedReplyLength scales it by four.
		this.param[3] = words;		
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
			
		if (drm != null ) {
			drm.done(this);
		}
	}

	/**
	 * @return the data read back
	 */
	public byte[] getData() {
		// The payload holds the values in read order, four bytes per word.
		return replyPayload;
	}
	

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", "Unable to read word." , exception));
		}
	}
	
	/**
	 * The reply size is fixed by the word count, e.g. 8 words give 28 + 8 * 4 = 60 bytes.
	 */
	@Override
	public int expectedReplyLength() {
		// 28 byte packet header plus 4 bytes per word
		return SIMPLE_PARAMBLOCK_SIZE + param[3] * 4;
	}
}
