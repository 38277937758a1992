package com.ralvelor.redlinkclient.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Contains common functionality for all redlink packets. By default there is no
 * payload, and it is assumed that the server will send a fixed size reply. This
 * behavior can be overriden as necessary by subclasses.
 *
 */
public abstract class AbstractRedlinkPacket implements IRedlinkPacket {

	/**
	 * Header of the packet. Must be set in constructor
	 */
	protected int header;
	/**
	 * Parameters, exactly six are required by the server. Must be set in
	 * constructor
	 */
	protected int[] param = new int[6];
	{
		// Default message size is the bare block: a 4-byte header plus six 4-byte params gives 28.
		// A subclass adding a payload must raise param[5] to 28 plus the payload length;
		// AnyPacket(byte[], int) rejects a mismatch.
		param[MESSAGE_SIZE_INDEX] = SIMPLE_PARAMBLOCK_SIZE;
	}
	
	/**
	 * Special case payload support, must be set in constructor, otherwise it's
	 * an empty payload by default.
	 */
	protected byte[] payload = EMPTY_PAYLOAD;
	
	/** Total size of the buffer used to communicate with the redlink servers. */
	public static final int IPC_BUFFER_SIZE = 16384; // in bytes

	/** Size of the header and parameters, in bytes */
	public static final int SIMPLE_PARAMBLOCK_SIZE = 28;
	
	/**
	 * packet offsets 
	 * 
	 */
	
	public static final int PARAM_0_OFFSET = 4;
	public static final int PARAM_1_OFFSET = 8;
	public static final int PARAM_2_OFFSET = 12;
	public static final int PARAM_3_OFFSET = 16;
	public static final int PARAM_4_OFFSET = 20;
	/**
	 * Message size is param[5]. BUFFER_OFFSET is where the payload starts, right after the 28-byte
	 * block.
	 */
	public static final int MESSAGE_SIZE_OFFSET = 24;
	
	public static final int BUFFER_OFFSET = 28;

	/**
	 * Status exposed by the Redlink server, filled in when the reply has been
	 * received.
	 */
	protected int status;

	/**
	 * Reply params exposed by the Redlink server, filled in when the reply has
	 * been received.
	 */
	protected int[] replyParam = new int[6];

	/**
	 * Index of the parameter holding the total message size.
	 */
	public static final int MESSAGE_SIZE_INDEX = 5;

	/** Reply payload exposed by the redlink servers. */
	protected byte[] replyPayload = EMPTY_PAYLOAD;
	/**
	 * Shared zero-length array. extractReply assigns a new array instead of filling this one.
	 */
	private static final byte[] EMPTY_PAYLOAD = new byte[0];

	public static final int STATUS_OK = 0;

	public static final int STATUS_FAIL = 0xff;
	public static final int REDLINK_STATUS_OK = STATUS_OK;
	public static final int REDLINK_STATUS_FAIL = STATUS_FAIL;
	
	public static final int REDLINK_UNSUPPORTED = 0xf0;
	public static final int REDLINK_PROBE_NOTFOUND = 0xa0;
	public static final int REDLINK_PROBE_ALREADYOPEN = 0xa1;
	public static final int REDLINK_PROBE_NOTOPEN = 0xa2;
	public static final int REDLINK_PROBE_INVALIDINDEX = 0xa3;
	public static final int REDLINK_PROBE_UNKNOWNTYPE = 0xa4;
	public static final int REDLINK_CORE_PRIORITY0TAKEN = 0xB0;
	public static final int REDLINK_CORE_NOTCONNECTED = 0xB1;
	
	// Redlink Protocol Return Codes 
	
	/** ACK Fault, check target has not faulted */
	public static final int REDLINK_WIRE_ACK_FAULT = 5;
	
	// Raw Interface (Device level driver) return codes
	/** Transfer error */
	public static final int REDLINK_STATUS_HWIF_TRANSFER_ERROR = 0x83;

	public static final int REDLINK_DWT_TAKEN = 0xC0;

	/**
	 * Set once per packet. A second reply on the same instance throws, so packets cannot be
	 * resent.
	 */
	private boolean replied;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] toBytes() {
		int packetLength = SIMPLE_PARAMBLOCK_SIZE + payload.length;
		// Same limit AnyPacket checks at construction; here it also covers subclasses that set
		// payload directly.
		if(payload.length > IPC_BUFFER_SIZE) {
			throw new IllegalStateException("The payload exceeds the IPC_BUFFER_SIZE. payload ="+payload.length+" IPC_BUFFER_SIZE = "+IPC_BUFFER_SIZE);
		}
		
		byte[] backingBuffer = new byte[packetLength ];
		ByteBuffer bBuffer = ByteBuffer.wrap(backingBuffer);
		// Little-endian on the wire: header, six params, then payload. Example: a 4-byte payload
		// gives a 32-byte packet.
		bBuffer.order(ByteOrder.LITTLE_ENDIAN);
		bBuffer.putInt(header);
		for (int p : param) {
			bBuffer.putInt(p);
		}

		if (payload.length > 0) {
			bBuffer.put(payload);
		}
		
		return backingBuffer;
	}

	protected void extractReply(byte[] packet) {
		int packetLength = packet.length;
	
		ByteBuffer bBuffer = ByteBuffer.wrap(packet);
		bBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Needs at least 28 bytes, or getInt throws BufferUnderflowException.
		status = bBuffer.getInt();

		for (int i = 0; i < replyParam.length; i++) {
			replyParam[i] = bBuffer.getInt();
		}
		
		int payloadLength = packetLength - SIMPLE_PARAMBLOCK_SIZE;
		// A reply of exactly 28 bytes leaves replyPayload unchanged, empty unless set earlier.
		if (payloadLength > 0) {
			replyPayload = new byte[payloadLength];
			bBuffer.get(replyPayload, 0, payloadLength);
		}
		// Throws if this packet already handled a reply.
		setGotReply();
	}

	@Override
	public void handleReply(byte[] packet) {
		extractReply(packet);
	}

	/**
	 * @return the status code of the packet
	 */
	public int getRedlinkStatus() {
		return status;
	}

	/**
	 * Called when the reply has been received and set.
	 */
	public void setGotReply() {
		if(replied) {
			throw new IllegalStateException("Call to setGotReply when replied already set!");
		} else {
			replied = true;
		}
	}

	/**
	 * @return true if setGotReply has been called.
	 */
	public boolean hasGotReply() {
		return replied;
	}

	/**
	 * Print the packets contents, with special care taken of hex values.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(": header=");
		sb.append(header);
		sb.append(", params=(");
		for (int p : param) {
			sb.append("0x");
			sb.append(Integer.toHexString(p));
			sb.append(',');
		}
		sb.append(") Payload=(");
		sb.append(Arrays.toString(payload));
		sb.append(") - ");
		if (replied) {
			sb.append("  reply: status=");
			sb.append("0x");
			sb.append(Integer.toHexString(status));
			sb.append(", params=(");
			for (int p : replyParam) {
				sb.append("0x");
				sb.append(Integer.toHexString(p));
				sb.append(',');
			}
			sb.append(") Payload=(");
			sb.append(Arrays.toString(replyPayload));
			sb.append(")");
		} else {
			sb.append("No reply yet.");
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int expectedReplyLength() {
		// -1 indicates that extra handling is required to get an adequate reply length
		return SIMPLE_PARAMBLOCK_SIZE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProbeAndCoreIndex(int probeIndex, int coreIndex) {
		// Overwrites whatever the subclass stored in param[0] and param[1].
		param[0] = probeIndex;
		param[1] = coreIndex;
	}
}
