/*
 * Walks a RedlinkClient through each request kind against a server reached through
 * HasRedlinkServer and prints one line per kind. It then reads the voltage monitor over that
 * socket and over a HidVoltageClient on a HidDeviceStub. Almost every step uses
 * sendRequestBlocking, so the result can be read from the packet or its monitor as soon as the
 * call returns. The memory steps share one address, so each write is checked by the read that
 * follows it. The one asynchronous read is queued ahead of a blocking packet so that its line
 * prints before the final lines, and both clients are disposed at the end.
 */
import com.ralvelor.redlinkclient.AbstractPacketClient;
import com.ralvelor.redlinkclient.HasRedlinkServer;
import com.ralvelor.redlinkclient.HidVoltageClient;
import com.ralvelor.redlinkclient.NoRedlinkServer;
import com.ralvelor.redlinkclient.RedlinkClient;
import com.ralvelor.redlinkclient.packets.AbstractRedlinkPacket;
import com.ralvelor.redlinkclient.packets.AnyPacket;
import com.ralvelor.redlinkclient.packets.ConfigureRedlinkPacket;
import com.ralvelor.redlinkclient.packets.MaskedWriteRedlinkPacket;
import com.ralvelor.redlinkclient.packets.ReadBlockRedlinkPacket;
import com.ralvelor.redlinkclient.packets.ReadRedlinkPacket;
import com.ralvelor.redlinkclient.packets.RedlinkPacketTypes;
import com.ralvelor.redlinkclient.packets.ReleaseDwtRedlinkPacket;
import com.ralvelor.redlinkclient.packets.RepeatedReadRedlinkPacket;
import com.ralvelor.redlinkclient.packets.RequestDwtRedlinkPacket;
import com.ralvelor.redlinkclient.packets.RequestSwoRedlinkPacket;
import com.ralvelor.redlinkclient.packets.VoltageBufferRedlinkPacket;
import com.ralvelor.redlinkclient.packets.VoltageConfigRedlinkPacket;
import com.ralvelor.redlinkclient.packets.WriteBlockRedlinkPacket;
import com.ralvelor.redlinkclient.packets.WriteRedlinkPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;

import redlinkserver.HidDeviceStub;

/**
 * Uses the library as a host plug-in would, against the stand-in Redlink server on port 3490 and
 * the stand-in HID device, and prints one line for each request kind.
 */
public class RedlinkExample {

	private static final int ADDRESS = 0x20000000;

	public static void main(String[] args) throws Exception {
		// The constructor is expected to refuse a NoRedlinkServer, which the tests check as an
		// IllegalArgumentException; the catch reports the refusal and carries on.
		try {
			new RedlinkClient(new NoRedlinkServer());
		} catch (Exception e) {
			System.out.println("NoRedlinkServer refused: " + e);
		}
		HasRedlinkServer server = new HasRedlinkServer(0, 0, false);
		RedlinkClient client = new RedlinkClient(server);
		System.out.println("connected on port " + server.getPort());

		// These monitors run handleCompleted on the thread that completes them, so getData already
		// holds the server status once the blocking send returns.
		DataRequestMonitor<Integer> configured = monitor();
		client.sendRequestBlocking(new ConfigureRedlinkPacket(0, 0, 1, 1024, configured));
		System.out.println("configure probe 0: status " + configured.getData());
		// With rewriting on, the client replaces the packet's probe and core indexes, so probe 5
		// still reaches the server's only probe. Rewriting is switched off again so that later
		// packets go out as built.
		client.setRewriteProbeAndCoreIndex(true);
		DataRequestMonitor<Integer> rewritten = monitor();
		client.sendRequestBlocking(new ConfigureRedlinkPacket(0, 5, 1, 1024, rewritten));
		client.setRewriteProbeAndCoreIndex(false);
		System.out.println("configure probe 5, rewritten by the client to probe 0: status " + rewritten.getData());

		// The returned true only says the packet was handled; with a null monitor the server
		// status is never checked.
		boolean written = client.sendRequestBlocking(new WriteRedlinkPacket(ADDRESS, 4, 0x12345678, null));
		System.out.println("write 0x12345678 to 0x20000000: sendRequestBlocking returned " + written);
		// Memory is little-endian: 0x12345678 is stored as 78 56 34 12, so the half word read is
		// 0x5678 and the byte read is 0x78.
		ReadRedlinkPacket word = read(client, 4);
		System.out.println("read back: word 0x" + Integer.toHexString(word.getWord()) + ", half word 0x"
				+ Integer.toHexString(read(client, 2).getHalfWord()) + ", byte 0x" + Integer.toHexString(read(client, 1).getByte()));
		// The server keeps the unmasked bits and takes the masked ones from the value: (0x12345678
		// & ~0xFF00) | (0xAABBCCDD & 0xFF00) gives 0x1234CC78.
		client.sendRequestBlocking(new MaskedWriteRedlinkPacket(ADDRESS, 4, 0xAABBCCDD, 0x0000FF00, null));
		System.out.println("masked write 0xaabbccdd, mask 0xff00, read back: 0x" + Integer.toHexString(read(client, 4).getWord()));

		// The block overwrites the masked word, so the read below returns bytes 1 to 8 in order;
		// this monitor's result is never read.
		client.sendRequestBlocking(new WriteBlockRedlinkPacket(ADDRESS, 8, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, monitor()));
		DataRequestMonitor<ReadBlockRedlinkPacket> block = monitor();
		client.sendRequestBlocking(new ReadBlockRedlinkPacket(ADDRESS, 8, block));
		System.out.println("write block of 8 bytes, read back: " + Arrays.toString(block.getData().getData()));
		// Reads the word at ADDRESS four times, bytes 1, 2, 3, 4 each time, so 16 bytes are
		// printed.
		DataRequestMonitor<RepeatedReadRedlinkPacket> repeated = monitor();
		client.sendRequestBlocking(new RepeatedReadRedlinkPacket(ADDRESS, 4, repeated));
		System.out.println("repeated read of 4 words: " + Arrays.toString(repeated.getData().getData()));

		// The server keeps held DWTs in a set. The first request takes DWT 1, the second finds it
		// held and gets REDLINK_DWT_TAKEN, and the release frees it again.
		DataRequestMonitor<RequestDwtRedlinkPacket> dwt = monitor();
		client.sendRequestBlocking(new RequestDwtRedlinkPacket(1, dwt));
		DataRequestMonitor<RequestDwtRedlinkPacket> dwtAgain = monitor();
		client.sendRequestBlocking(new RequestDwtRedlinkPacket(1, dwtAgain));
		DataRequestMonitor<ReleaseDwtRedlinkPacket> released = monitor();
		client.sendRequestBlocking(new ReleaseDwtRedlinkPacket(1, released));
		System.out.println("DWT 1: taken " + dwt.getData().gotDwt() + ", taken again " + dwtAgain.getData().gotDwt()
				+ " (status 0x" + Integer.toHexString(dwtAgain.getData().getRedlinkStatus()) + "), given back "
				+ released.getData().didReleaseOk());

		// Writes to 0xE0000000 are appended to the server's SWO buffer instead of memory, one byte
		// per write here.
		for (byte b : "hello".getBytes(StandardCharsets.US_ASCII)) {
			client.sendRequestBlocking(new WriteRedlinkPacket(0xE0000000, 1, b, null));
		}
		// The SWO request drains the buffer up to its size limit; the five bytes fit, so all of
		// hello comes back, nothing is left and more is false.
		RequestSwoRedlinkPacket swo = new RequestSwoRedlinkPacket(null);
		client.sendRequestBlocking(swo);
		System.out.println("SWO: " + swo.getSwoBytes() + " bytes \"" + new String(swo.getSwoData(), StandardCharsets.US_ASCII)
				+ "\", more: " + swo.isMore());

		// Each voltage configure resets the server's sample counter, and the HID device has its
		// own server behind it, so both lines show samples 1 to 4.
		System.out.println("voltage over the socket: " + readVoltage(client));
		HidVoltageClient hidClient = new HidVoltageClient(new HidDeviceStub());
		System.out.println("voltage over HID: " + readVoltage(hidClient));

		// Built by hand: the sixth param is the message size, which is just the parameter block
		// because the payload is empty.
		AnyPacket nothing = new AnyPacket(RedlinkPacketTypes.DONOTHING.getId(), new int[] { 0, 0, 0, 0, 0, AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE }, new byte[0]);
		// Queued without waiting. The single-thread executor runs it before the DONOTHING packet
		// below, so its line prints before the blocking send of that packet returns.
		client.sendRequest(new ReadRedlinkPacket(ADDRESS, 4,
				new DataRequestMonitor<ReadRedlinkPacket>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						System.out.println("sendRequest, monitor: word 0x" + Integer.toHexString(getData().getWord()));
					}
				}));
		client.sendRequestBlocking(nothing);
		// The blocking send waits for the whole runnable, including its decrement of the queue
		// length, so both packets have been counted out by this point.
		System.out.println("AnyPacket DONOTHING: status " + nothing.getRedlinkStatus() + ", queue length " + client.getQueueLength());
		// Prints the first read packet's description of its request and its reply.
		System.out.println(word);

		// dispose closes the connection, then lets the executor finish any queued packets before
		// it stops.
		client.dispose();
		hidClient.dispose();
		System.out.println("disposed both clients");
	}

	/**
	 * A monitor with no parent whose handleCompleted runs at once on the thread that completes it.
	 */
	private static <V> DataRequestMonitor<V> monitor() {
		return new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null);
	}

	/**
	 * No monitor is given, so the caller reads the result from the packet itself after the
	 * blocking send.
	 */
	private static ReadRedlinkPacket read(RedlinkClient client, int size) {
		ReadRedlinkPacket packet = new ReadRedlinkPacket(ADDRESS, size, null);
		client.sendRequestBlocking(packet);
		return packet;
	}

	/** Configure the voltage monitor, then read a buffer of 16 bytes */
	private static String readVoltage(AbstractPacketClient client) {
		// Works with any packet client. The config data holds the status and the sensors found,
		// which the tests expect to be 0 and 3, and the 16 buffer bytes hold four little-endian
		// sample numbers.
		DataRequestMonitor<int[]> config = monitor();
		client.sendRequestBlocking(new VoltageConfigRedlinkPacket(0,
				VoltageConfigRedlinkPacket.INA209 | VoltageConfigRedlinkPacket.LTC2942, 10, config));
		DataRequestMonitor<byte[]> buffer = monitor();
		client.sendRequestBlocking(new VoltageBufferRedlinkPacket(0, 16, buffer));
		return "status " + config.getData()[0] + ", sensors found " + config.getData()[1] + ", samples "
				+ Arrays.toString(buffer.getData());
	}
}
