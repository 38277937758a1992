package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

/**
 * Interface that all redlink packets should implement. Should be self contained
 * and fully describe how to construct the request.
 *
 */
public interface IRedlinkPacket {

	/**
	 * If necessary construct the arguments for the request, and return an array
	 * of bytes to be sent to the server. The actual payload should not be more
	 * than IPC_BUFFER_SIZE bytes.
	 */
	public byte[] toBytes();

	/**
	 * Called when a reply is received. Response specific data can be retrieved
	 * using the reply param and payload arrays. The caller operating the
	 * packet may have a dynamic sized buffer, this allows for dynamic payload
	 * sizes after a packet is created
	 */
	public void handleReply(byte[] fullPacket);

	/**
	 * Called when an I/O error occurs while sending the packet or receiving
	 * the reply.
	 */
	public void handleFailure(IOException exception);

	/**
	 *  Length of data expected to receive is expected in a certain reply. 
	 */
	public int expectedReplyLength();

	/**
	 * Sets the core and probe index (probably used by a redlink client)
	 */
	public void setProbeAndCoreIndex(int probe, int core);
}
