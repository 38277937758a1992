/*
 * Stand-in for the Redlink server, the program that drives a debug probe and, through it, a
 * target chip. The real server is not rebuilt: this plain stand-in emulates one probe (index 0)
 * on one target, whose memory starts as zeros, and computes every answer from the requests it got.
 */
package redlinkserver;

import com.ralvelor.redlinkclient.RedlinkClient;
import com.ralvelor.redlinkclient.ServerStatusCodes;
import com.ralvelor.redlinkclient.packets.AbstractRedlinkPacket;
import com.ralvelor.redlinkclient.packets.AnyPacket;
import com.ralvelor.redlinkclient.packets.RedlinkPacketTypes;
import com.ralvelor.redlinkclient.packets.VoltageConfigRedlinkPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers Redlink requests, over a socket or directly through {@link #answer(byte[])}.
 */
public class RedlinkServerStub {

	/** Writes to ITM stimulus port 0 go to the SWO buffer instead of memory */
	private static final int ITM_STIMULUS_PORT_0 = 0xE0000000;

	private final Map<Integer, Byte> memory = new HashMap<Integer, Byte>();
	private final Set<Integer> heldDwts = new HashSet<Integer>();
	private byte[] swoBuffer = new byte[0];
	private int voltageSensors;
	private int voltagePeriod;
	private int voltageSamples;

	/**
	 * Start on port {@code args[0]}, or 3490, and serve until stopped.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : RedlinkClient.DEFAULT_REDLINK_SERVER_PORT;
		port = new RedlinkServerStub().start(port);
		System.out.println("Redlink server stand-in listening on port " + port);
		Thread.currentThread().join();
	}

	/**
	 * Listen on the loopback address and serve each connection on its own thread.
	 * 
	 * @param port the port, or 0 for any free port
	 * @return the port listened on
	 */
	public int start(int port) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startDaemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						startDaemon(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		return serverSocket.getLocalPort();
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Answer the requests of one connection until it ends or a CLOSE is answered.
	 */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = socket.getInputStream();
			byte[] block = new byte[AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE];
			while (RedlinkClient.fillArrayFromSocket(in, block)) {
				ByteBuffer header = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
				byte[] payload = new byte[header.getInt(AbstractRedlinkPacket.MESSAGE_SIZE_OFFSET) - block.length];
				if (!RedlinkClient.fillArrayFromSocket(in, payload)) {
					return;
				}
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				request.write(block);
				request.write(payload);
				socket.getOutputStream().write(answer(request.toByteArray()));
				if (header.getInt(0) == RedlinkPacketTypes.CLOSE.getId()) {
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param request a whole request: header, six params and payload, little-endian
	 * @return the reply: status, six reply params (the sixth is 28 plus the payload length), then
	 *         the payload
	 */
	public synchronized byte[] answer(byte[] request) {
		AnyPacket packet = new AnyPacket(request, request.length - AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE);
		RedlinkPacketTypes type = null;
		for (RedlinkPacketTypes candidate : RedlinkPacketTypes.values()) {
			if (candidate.getId() == packet.getHeader()) {
				type = candidate;
			}
		}
		int[] replyParam = new int[6];
		if (type == null) {
			return reply(ServerStatusCodes.STATUS_PROT_INVALID_COMMAND.code, replyParam, new byte[0]);
		}
		int address = packet.getParam(2);
		int count = packet.getParam(3);
		if ((type == RedlinkPacketTypes.CONFIGURE || type == RedlinkPacketTypes.VOLTAGE_CONFIGURE
				|| type == RedlinkPacketTypes.VOLTAGE_GET_BUFFER) && packet.getParam(0) != 0) {
			return reply(AbstractRedlinkPacket.REDLINK_PROBE_INVALIDINDEX, replyParam, new byte[0]);
		}
		int status = AbstractRedlinkPacket.REDLINK_STATUS_OK;
		byte[] payload = new byte[0];
		switch (type) {
		case READ8:
		case READ16:
		case READ32:
			replyParam[3] = toInt(load(address, size(type)));
			break;
		case WRITE8:
		case WRITE16:
		case WRITE32:
			byte[] bytes = toBytes(count, size(type));
			if (address == ITM_STIMULUS_PORT_0) {
				swoBuffer = concat(swoBuffer, bytes);
			} else {
				store(address, bytes);
			}
			break;
		case READ_BLOCK:
			payload = load(address, count);
			break;
		case WRITE_BLOCK:
			store(address, packet.getPayload());
			break;
		case MASKED_WRITE:
			int size = packet.getParam(1);
			int mask = packet.getParam(0);
			int old = toInt(load(address, size));
			store(address, toBytes((old & ~mask) | (count & mask), size));
			break;
		case REPEATED_READ32:
			for (int i = 0; i < count; i++) {
				payload = concat(payload, load(address, 4));
			}
			break;
		case REQUEST_DWT:
			if (!heldDwts.add(address)) {
				status = AbstractRedlinkPacket.REDLINK_DWT_TAKEN;
			}
			break;
		case RELEASE_DWT:
			if (!heldDwts.remove(address)) {
				status = AbstractRedlinkPacket.REDLINK_STATUS_FAIL;
			}
			break;
		case REQUEST_SWO:
			int given = Math.min(count, swoBuffer.length);
			payload = Arrays.copyOf(swoBuffer, given);
			swoBuffer = Arrays.copyOfRange(swoBuffer, given, swoBuffer.length);
			replyParam[0] = given;
			replyParam[1] = swoBuffer.length;
			replyParam[4] = given;
			break;
		case VOLTAGE_CONFIGURE:
			voltageSensors = address & (VoltageConfigRedlinkPacket.INA209 | VoltageConfigRedlinkPacket.LTC2942);
			voltagePeriod = count;
			voltageSamples = 0;
			replyParam[0] = voltageSensors;
			break;
		case VOLTAGE_GET_BUFFER:
			if (voltageSensors != 0) {
				// No supply to measure: each sample is its own number.
				ByteBuffer samples = ByteBuffer.allocate(count).order(ByteOrder.LITTLE_ENDIAN);
				while (samples.remaining() >= 4) {
					samples.putInt(++voltageSamples);
				}
				payload = samples.array();
			}
			replyParam[0] = payload.length;
			replyParam[4] = payload.length;
			break;
		case DONOTHING:
		case CLOSE:
		case CONFIGURE:
			break;
		default:
			status = ServerStatusCodes.STATUS_PROT_INVALID_COMMAND.code;
		}
		return reply(status, replyParam, payload);
	}

	private static byte[] reply(int status, int[] replyParam, byte[] payload) {
		replyParam[AbstractRedlinkPacket.MESSAGE_SIZE_INDEX] = AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE + payload.length;
		ByteBuffer reply = ByteBuffer.allocate(replyParam[AbstractRedlinkPacket.MESSAGE_SIZE_INDEX]).order(ByteOrder.LITTLE_ENDIAN);
		reply.putInt(status);
		for (int p : replyParam) {
			reply.putInt(p);
		}
		return reply.put(payload).array();
	}

	/** Access width of a read or write type */
	private static int size(RedlinkPacketTypes type) {
		if (type == RedlinkPacketTypes.READ8 || type == RedlinkPacketTypes.WRITE8) {
			return 1;
		}
		return type == RedlinkPacketTypes.READ16 || type == RedlinkPacketTypes.WRITE16 ? 2 : 4;
	}

	private byte[] load(int address, int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = memory.getOrDefault(address + i, (byte) 0);
		}
		return bytes;
	}

	private void store(int address, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			memory.put(address + i, bytes[i]);
		}
	}

	/** Little-endian value of up to four bytes */
	private static int toInt(byte[] bytes) {
		return ByteBuffer.wrap(Arrays.copyOf(bytes, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Low {@code size} bytes of a value, little-endian */
	private static byte[] toBytes(int value, int size) {
		return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
