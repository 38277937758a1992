package com.ralvelor.redlinkclient;

import com.ralvelor.redlinkclient.packets.AbstractRedlinkPacket;
import com.ralvelor.redlinkclient.packets.CloseConnectionRedlinkPacket;
import com.ralvelor.redlinkclient.packets.IRedlinkPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;

/**
 * Client for the Redlink server.
 */
public class RedlinkClient extends AbstractPacketClient {

	private final Socket socket;
	private final OutputStream out;
	private final InputStream in;

	private final int coreIndex;
	private final int probeIndex;
	/**
	 * When true, every sent packet gets param[0] and param[1] overwritten with this client's probe
	 * and core index. Only packets that keep those indices there suit this;
	 * MaskedWriteRedlinkPacket uses them for mask and size.
	 */
	private boolean rewriteProbeAndCoreIndex = false;
	
	public static final int DEFAULT_REDLINK_SERVER_PORT = 3490;
	
	/**
	 * Open a client on the given port. 
	 */
	public RedlinkClient(int port, int coreIndex, int probeIndex) throws UnknownHostException, IOException {
		// getByName(null) gives the loopback address, so the server must run on this machine.
		this.socket = new Socket(InetAddress.getByName(null), port);
		this.out = socket.getOutputStream();
		this.in = socket.getInputStream();
		this.coreIndex = coreIndex;
		this.probeIndex = probeIndex;
	}
	
	/**
	 * Open a client to a server at the described information
	 */
	public RedlinkClient(IRedlinkServerInfo serverInfo) throws UnknownHostException, IOException {
		// Argument order is port, core, probe. A NoRedlinkServer gives port -1, which the Socket
		// constructor rejects.
		this(serverInfo.getPort(),serverInfo.getCoreIndex(),serverInfo.getProbeIndex());
	}
	

	@Override
	public void sendRequest(IRedlinkPacket packet) {
		if(isRewriteProbeAndCoreIndex()) {
			packet.setProbeAndCoreIndex(probeIndex, coreIndex);
		}
		super.sendRequest(packet);
	}


	@Override
	public boolean sendRequestBlocking(IRedlinkPacket packet) {
		if(isRewriteProbeAndCoreIndex()) {
			packet.setProbeAndCoreIndex(probeIndex, coreIndex);
		}
		return super.sendRequestBlocking(packet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Runnable makePacketRunnable(final IRedlinkPacket packet) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					out.write(packet.toBytes());
					boolean success = false;

					byte[] reply = null;
					
					// -1 means the length is only known from the reply header; see
					// fillArrayVariableSize.
					if(packet.expectedReplyLength() == -1) {
						reply = fillArrayVariableSize(in);
						success = reply != null;
					} else {
						reply = new byte[packet.expectedReplyLength()];
						success = fillArrayFromSocket(in, reply);
					}

					if (success) {
						// calls back to the packet type to deal with the reply
						packet.handleReply(reply);
					} else {
						packet.handleFailure(new IOException("Client unable to receive full packet from server"));
					}
				} catch (IOException e) {
					
					packet.handleFailure(e);
				}
				// Reached after the reply or the failure has been handed to the packet.
				queueLength.decrementAndGet();
			}
		};
	}

	/**
	 * Ask the server to close the connection, then close the socket and its streams
	 */
	@Override
	protected void disposeConnection() {
		// Streams and socket close only once the close packet completes, on success or failure, so
		// the request is written before the socket goes away. ImmediateExecutor runs the callback
		// on the thread that finishes the packet.
		sendRequest(new CloseConnectionRedlinkPacket(coreIndex, probeIndex,
				new DataRequestMonitor<Integer>(ImmediateExecutor.getInstance(), null) {
					@ConfinedToDsfExecutor("fExecutor")
	                @Override
					protected void handleCompleted() {
						try {
							out.close();
							in.close();
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						super.handleCompleted();
					}
		}));
	}

	/**
	 * Take an {@link InputStream} and fill an array with data from the
	 * socket. Size of the data is determined by the length of the data array.
	 * 
	 * @param data
	 *            Array to be filled, the size should match expected packet
	 *            length
	 * @return true if successful, false if not
	 */
	public static boolean fillArrayFromSocket(InputStream in, byte[] data) {
		int packetLength = data.length;
		int offset = 0;
		int bytesRead = 0;
		try {
			// read may return fewer bytes than asked, so loop until the array is full. An empty
			// array returns true without reading.
			while (offset < packetLength) {
				bytesRead = in.read(data, offset, packetLength - offset);
				if(bytesRead == -1) {
					// socket has been shutdown
					return false;
				}
				offset += bytesRead;
			}
		} catch (IOException e) {
			Activator.getDefault().log("Exception when reading from client",e);
			return false;
		}
		return true;
	}
	
	/** Dynamic version for servers which return variable sized packets */
	public static byte[] fillArrayVariableSize(InputStream in) {
		byte[] paramBlock = new byte[AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE];
		boolean success = fillArrayFromSocket(in, paramBlock);
		if(!success) {
			System.out.println("Client: failed to get header for variable size packet");
			return null;
		}
		ByteBuffer bBuffer = ByteBuffer.wrap(paramBlock);
		bBuffer.order(ByteOrder.LITTLE_ENDIAN);
		bBuffer.getInt(); // skip status
		// The 28-byte block is status followed by six ints; the fifth of those, at offset 20,
		// holds the payload size. Example: a value of 100 yields a 128-byte result.
		int[] replyParam = new int[5];
		for(int i = 0; i < 5; i++) {
			replyParam[i] = bBuffer.getInt();
		}
		int payloadSize = replyParam[4];
		// No payload, so the header block alone is the reply.
		if(payloadSize == 0) {
			return paramBlock;
		}
		byte[] payload = new byte[payloadSize];
		success = fillArrayFromSocket(in, payload);
		if(!success) {
			return null;
		}
		byte[] fullPacket = new byte[paramBlock.length + payloadSize];
		System.arraycopy(paramBlock, 0, fullPacket, 0, paramBlock.length);
		System.arraycopy(payload, 0, fullPacket, paramBlock.length, payload.length);
		return fullPacket;
	}

	/**
	 * @return the probe index in this client
	 */
	public int getProbeIndex() {
		return probeIndex;
	}

	/**
	 * @return the core index in this client
	 */
	public int getCoreIndex() {
		return coreIndex;
	}

	/**
	 * @return true if the client rewrites the packet parameters for probe index and core index at the time it's sent.
	 */
	public boolean isRewriteProbeAndCoreIndex() {
		return rewriteProbeAndCoreIndex;
	}

	public void setRewriteProbeAndCoreIndex(boolean rewriteProbeAndCoreIndex) {
		this.rewriteProbeAndCoreIndex = rewriteProbeAndCoreIndex;
	}

}
