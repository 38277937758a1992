/*
 * Wraps an arbitrary Redlink request. It is built either from a separate header, six params and
 * payload, or parsed from raw little-endian bytes. I/O failures are ignored.
 */
package com.ralvelor.redlinkclient.packets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Packet arbitrary client should be handling the response
 */
public class AnyPacket extends AbstractRedlinkPacket {

	public AnyPacket(int header, int[] params, byte[] payload) {
		// The caller's array replaces the defaults, including the message size, so params[5] must
		// already hold 28 plus the payload length.
		if(params.length != param.length) {
			throw new IllegalStateException("must pass params array with "+param.length+" elements - got: "+params.length);
		}
		
		if(payload.length > IPC_BUFFER_SIZE) {
			throw new IllegalStateException("The payload exceeds the IPC_BUFFER_SIZE. payload ="+payload.length+" IPC_BUFFER_SIZE = "+IPC_BUFFER_SIZE);
		}
		
		this.header = header;
		// Copies keep later changes to the caller's arrays out of this packet.
		this.param = Arrays.copyOf(params, params.length);
		this.payload = Arrays.copyOf(payload, payload.length);
	}

	
	public AnyPacket(byte[] packet, int payloadSize) {
		// The expected layout is a 4-byte header, six 4-byte params, then payloadSize bytes. A
		// shorter array makes the ByteBuffer reads throw.
		ByteBuffer bBuffer = ByteBuffer.wrap(packet);
		bBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.header = bBuffer.getInt();
		for (int i = 0; i < param.length; i++) {
			param[i] = bBuffer.getInt();
		}
		this.payload = new byte[payloadSize];
		bBuffer.get(this.payload);
		
		int calculatedMessageLength = SIMPLE_PARAMBLOCK_SIZE + payloadSize;
		  
		// For example, payloadSize 4 requires param[5] to be 32.
		if(param[MESSAGE_SIZE_INDEX] != calculatedMessageLength) {
			throw new IllegalArgumentException("Incorrect message length. Expected "+calculatedMessageLength + " but the message size" +
					" paramter is set to " + param[MESSAGE_SIZE_INDEX]);
		}
		
	}

	@Override
	public void handleFailure(IOException exception) {
		// No action required
	}
	
	/** Redlink server packet type identifier */
	public int getHeader() {
		return header;
	}
	
	/** Return the nth parameter */
	public int getParam(int idx) {
		return param[idx];
	}
	
	/** Special case data */
	public byte[] getPayload() {
		// This returns the packet's own array, so changing it alters what toBytes sends.
		return payload;
	}
}
