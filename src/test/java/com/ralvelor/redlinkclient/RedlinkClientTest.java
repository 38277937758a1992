/*
 * Tests RedlinkClient against a RedlinkServerStub that each test starts on a free loopback port,
 * so the emulated memory, held DWTs, SWO buffer and voltage state all begin empty. Memory tests
 * write and read through blocking sends and check the values the stub computes little-endian.
 * Other tests cover the order of asynchronous sends, probe index rewriting, DWT ownership, SWO
 * draining and voltage samples. The rest cover AnyPacket building and parsing, packet
 * descriptions, dispose, and failure paths that end as error statuses, false returns or
 * exceptions.
 */
package com.ralvelor.redlinkclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redlinkserver.RedlinkServerStub;

/**
 * Runs each request kind against the stand-in Redlink server, started in this process.
 */
public class RedlinkClientTest {

	private static final int ADDRESS = 0x20000000;

	private int port;
	private RedlinkClient client;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; start returns the port actually bound, which
		// the client then connects to.
		port = new RedlinkServerStub().start(0);
		client = new RedlinkClient(port, 0, 0);
	}

	@After
	public void disposeClient() {
		client.dispose();
	}

	/** A monitor whose result can be read once a blocking send returns */
	private static <V> DataRequestMonitor<V> monitor() {
		return new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null);
	}

	/**
	 * Only checks that the packet was handled; the server status is not looked at.
	 */
	private void write(int address, int size, int value) {
		assertTrue(client.sendRequestBlocking(new WriteRedlinkPacket(address, size, value, null)));
	}

	private ReadRedlinkPacket read(int address, int size) {
		ReadRedlinkPacket packet = new ReadRedlinkPacket(address, size, null);
		assertTrue(client.sendRequestBlocking(packet));
		return packet;
	}

	@Test
	public void connectsByServerInfoAndRefusesNoServer() throws IOException {
		// Overriding getPort points a connection made from server info at this test's server.
		RedlinkClient byInfo = new RedlinkClient(new HasRedlinkServer(0, 0, false) {
			@Override
			public int getPort() {
				return port;
			}
		});
		// The sixth param is the message size, which is just the parameter block because the
		// payload is empty.
		AnyPacket packet = new AnyPacket(RedlinkPacketTypes.DONOTHING.getId(), new int[] { 0, 0, 0, 0, 0, AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE }, new byte[0]);
		assertTrue(byInfo.sendRequestBlocking(packet));
		assertTrue(packet.hasGotReply());
		byInfo.dispose();
		try {
			new RedlinkClient(new NoRedlinkServer());
			fail("port -1 must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void sendRequestCompletesInOrderThroughMonitors() throws InterruptedException {
		// The list is synchronized because handleCompleted runs on whichever thread completes the
		// packet, not on the test thread.
		final List<Integer> completed = Collections.synchronizedList(new ArrayList<Integer>());
		final CountDownLatch done = new CountDownLatch(3);
		for (int i = 1; i <= 3; i++) {
			final int value = i;
			client.sendRequest(new WriteRedlinkPacket(ADDRESS, 4, value,
					new DataRequestMonitor<WriteRedlinkPacket>(ImmediateExecutor.getInstance(), null) {
						@Override
						protected void handleCompleted() {
							completed.add(value);
							done.countDown();
						}
					}));
		}
		// The three asynchronous writes to one address complete in send order because the client
		// runs packets on one thread. The last value, 3, is what the read finds, and the queue is
		// empty afterwards.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(1, 2, 3), completed);
		assertEquals(3, read(ADDRESS, 4).getWord());
		assertEquals(0, client.getQueueLength());
	}

	@Test
	public void sendRequestBlockingReturnsOnceReplied() {
		DataRequestMonitor<WriteRedlinkPacket> drm = monitor();
		WriteRedlinkPacket packet = new WriteRedlinkPacket(ADDRESS, 4, 1, drm);
		// For a write, the monitor's data is the packet itself, set before the blocking send
		// returns.
		assertTrue(client.sendRequestBlocking(packet));
		assertTrue(packet.hasGotReply());
		assertEquals(packet, drm.getData());
	}

	@Test
	public void rewritesProbeIndexIntoEveryPacket() throws IOException {
		DataRequestMonitor<Integer> wrongProbe = monitor();
		// Without rewriting, probe index 7 reaches the server, which only accepts probe 0.
		// REDLINK_PROBE_INVALIDINDEX then arrives as the monitor's data, not as an error status.
		client.sendRequestBlocking(new ConfigureRedlinkPacket(0, 7, 0, 0, wrongProbe));
		assertEquals(AbstractRedlinkPacket.REDLINK_PROBE_INVALIDINDEX, (int) wrongProbe.getData());

		RedlinkClient rewriting = new RedlinkClient(new HasRedlinkServer(0, 1, false) {
			@Override
			public int getPort() {
				return port;
			}
		});
		// With rewriting on, the client overwrites the packet's probe and core indexes with those
		// from its server info, so the same packet now gets REDLINK_STATUS_OK.
		rewriting.setRewriteProbeAndCoreIndex(true);
		DataRequestMonitor<Integer> rewritten = monitor();
		rewriting.sendRequestBlocking(new ConfigureRedlinkPacket(0, 7, 0, 0, rewritten));
		assertEquals(AbstractRedlinkPacket.REDLINK_STATUS_OK, (int) rewritten.getData());
		rewriting.dispose();
	}

	@Test
	public void readsOneTwoOrFourBytes() {
		// 0x12345678 is stored as bytes 78 56 34 12. A half word at ADDRESS is therefore 0x5678, a
		// byte is 0x78, and the half word at ADDRESS + 2 is 0x1234.
		write(ADDRESS, 4, 0x12345678);
		assertEquals(0x12345678, read(ADDRESS, 4).getWord());
		assertEquals((short) 0x5678, read(ADDRESS, 2).getHalfWord());
		assertEquals((byte) 0x78, read(ADDRESS, 1).getByte());
		assertEquals(0x1234, read(ADDRESS + 2, 2).getWord());
	}

	@Test
	public void writesOneTwoOrFourBytes() {
		write(ADDRESS, 4, 0x12345678);
		// Narrow writes change only their own bytes: the byte write gives 0x123456AB, then the
		// half word at +2 gives 0xCDEF56AB.
		write(ADDRESS, 1, 0xAB);
		write(ADDRESS + 2, 2, 0xCDEF);
		assertEquals(0xCDEF56AB, read(ADDRESS, 4).getWord());
	}

	@Test
	public void refusesOtherSizes() {
		// Size 3 is refused when the packet is built, before anything is sent.
		try {
			new ReadRedlinkPacket(ADDRESS, 3, null);
			fail("read of 3 bytes");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new WriteRedlinkPacket(ADDRESS, 3, 0, null);
			fail("write of 3 bytes");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new MaskedWriteRedlinkPacket(ADDRESS, 3, 0, 0, null);
			fail("masked write of 3 bytes");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void maskedWriteChangesOnlyMaskedBits() {
		// Only the mask bits 0xFF00 take the new value: (0x12345678 & ~0xFF00) | (0xAABBCCDD &
		// 0xFF00) = 0x1234CC78.
		write(ADDRESS, 4, 0x12345678);
		DataRequestMonitor<MaskedWriteRedlinkPacket> drm = monitor();
		client.sendRequestBlocking(new MaskedWriteRedlinkPacket(ADDRESS, 4, 0xAABBCCDD, 0x0000FF00, drm));
		assertEquals(AbstractRedlinkPacket.REDLINK_STATUS_OK, drm.getData().getRedlinkStatus());
		assertEquals(0x1234CC78, read(ADDRESS, 4).getWord());
	}

	@Test
	public void readsBlock() {
		// Two little-endian words lay out bytes 1 to 8 in address order.
		write(ADDRESS, 4, 0x04030201);
		write(ADDRESS + 4, 4, 0x08070605);
		DataRequestMonitor<ReadBlockRedlinkPacket> drm = monitor();
		client.sendRequestBlocking(new ReadBlockRedlinkPacket(ADDRESS, 8, drm));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, drm.getData().getData());
	}

	@Test
	public void writesBlock() {
		DataRequestMonitor<WriteBlockRedlinkPacket> drm = monitor();
		// The block's bytes 1, 2, 3, 4 read back as the little-endian word 0x04030201.
		client.sendRequestBlocking(new WriteBlockRedlinkPacket(ADDRESS, 4, new byte[] { 1, 2, 3, 4 }, drm));
		assertEquals(AbstractRedlinkPacket.REDLINK_STATUS_OK, drm.getData().getRedlinkStatus());
		assertEquals(0x04030201, read(ADDRESS, 4).getWord());
	}

	@Test
	public void repeatedReadGivesTheWordEachTime() {
		write(ADDRESS, 4, 0x04030201);
		DataRequestMonitor<RepeatedReadRedlinkPacket> drm = monitor();
		// A count of 3 reads the same word three times, giving 12 bytes.
		client.sendRequestBlocking(new RepeatedReadRedlinkPacket(ADDRESS, 3, drm));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 }, drm.getData().getData());
	}

	@Test
	public void configureGivesServerStatus() {
		DataRequestMonitor<Integer> drm = monitor();
		client.sendRequestBlocking(new ConfigureRedlinkPacket(0, 0, 1, 1024, drm));
		assertTrue(drm.isSuccess());
		assertEquals(AbstractRedlinkPacket.REDLINK_STATUS_OK, (int) drm.getData());
	}

	@Test
	public void takesAndGivesBackDwt() {
		// The stub records held DWTs in a set. A second request for DWT 1 fails with
		// REDLINK_DWT_TAKEN, a release frees it, and releasing it again fails.
		DataRequestMonitor<RequestDwtRedlinkPacket> first = monitor();
		client.sendRequestBlocking(new RequestDwtRedlinkPacket(1, first));
		assertTrue(first.getData().gotDwt());
		RequestDwtRedlinkPacket again = new RequestDwtRedlinkPacket(1, null);
		client.sendRequestBlocking(again);
		assertFalse(again.gotDwt());
		assertEquals(AbstractRedlinkPacket.REDLINK_DWT_TAKEN, again.getRedlinkStatus());

		final boolean[] releasedInMonitor = new boolean[1];
		// The result is seen through a monitor override, which has run by the time the blocking
		// send returns.
		client.sendRequestBlocking(new ReleaseDwtRedlinkPacket(1,
				new DataRequestMonitor<ReleaseDwtRedlinkPacket>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						releasedInMonitor[0] = getData().didReleaseOk();
					}
				}));
		assertTrue(releasedInMonitor[0]);
		ReleaseDwtRedlinkPacket notHeld = new ReleaseDwtRedlinkPacket(1, null);
		client.sendRequestBlocking(notHeld);
		assertFalse(notHeld.didReleaseOk());
	}

	@Test
	public void readsSwoBufferOfVariableSize() {
		// Twenty-six words written to 0xE0000000 fill the SWO buffer with 104 bytes. The first
		// request gets 100 of them, where byte 4 is the low byte of word 1, and more is reported.
		for (int i = 0; i < 26; i++) {
			write(0xE0000000, 4, i);
		}
		DataRequestMonitor<byte[]> drm = monitor();
		RequestSwoRedlinkPacket first = new RequestSwoRedlinkPacket(drm);
		client.sendRequestBlocking(first);
		assertEquals(100, first.getSwoBytes());
		assertEquals(100, drm.getData().length);
		assertEquals(1, drm.getData()[4]);
		assertTrue(first.isMore());
		// The second request drains the last 4 bytes, which hold word 25, and nothing remains.
		RequestSwoRedlinkPacket rest = new RequestSwoRedlinkPacket(null);
		client.sendRequestBlocking(rest);
		assertArrayEquals(new byte[] { 25, 0, 0, 0 }, rest.getSwoData());
		assertFalse(rest.isMore());
	}

	@Test
	public void configuresVoltageMonitorAndReadsBuffer() {
		DataRequestMonitor<int[]> config = monitor();
		// The server echoes the requested sensor bits, so the data is status 0 and sensors 3.
		client.sendRequestBlocking(new VoltageConfigRedlinkPacket(0,
				VoltageConfigRedlinkPacket.INA209 | VoltageConfigRedlinkPacket.LTC2942, 10, config));
		assertArrayEquals(new int[] { 0, 3 }, config.getData());
		DataRequestMonitor<byte[]> buffer = monitor();
		// Eight bytes hold two samples, 1 and 2. getSwoBytes reports the payload length that the
		// server puts in its first reply param.
		VoltageBufferRedlinkPacket packet = new VoltageBufferRedlinkPacket(0, 8, buffer);
		client.sendRequestBlocking(packet);
		assertEquals(8, packet.getSwoBytes());
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 2, 0, 0, 0 }, buffer.getData());
	}

	@Test
	public void sendsAndParsesAnyPacket() {
		// A READ32 built by hand, with the address in param 2, the size in param 3 and the message
		// size in the sixth param.
		AnyPacket packet = new AnyPacket(RedlinkPacketTypes.READ32.getId(), new int[] { 0, 0, ADDRESS, 4, 0, AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE }, new byte[0]);
		assertTrue(client.sendRequestBlocking(packet));
		assertEquals(AbstractRedlinkPacket.REDLINK_STATUS_OK, packet.getRedlinkStatus());

		// Parsing a WriteBlockRedlinkPacket's bytes with a payload length of 2 recovers its
		// header, its address in param 2 and its payload.
		AnyPacket parsed = new AnyPacket(new WriteBlockRedlinkPacket(ADDRESS, 2, new byte[] { 5, 6 }, null).toBytes(), 2);
		assertEquals(RedlinkPacketTypes.WRITE_BLOCK.getId(), parsed.getHeader());
		assertEquals(ADDRESS, parsed.getParam(2));
		assertArrayEquals(new byte[] { 5, 6 }, parsed.getPayload());
	}

	@Test
	public void disposeClosesSocketAfterCloseIsAnswered() throws Exception {
		// Reads the private socket field by reflection to watch it close. dispose is given up to
		// 100 polls of 50 ms, five seconds in all, to close it.
		java.lang.reflect.Field field = RedlinkClient.class.getDeclaredField("socket");
		field.setAccessible(true);
		RedlinkClient closing = new RedlinkClient(port, 0, 0);
		Socket socket = (Socket) field.get(closing);
		closing.dispose();
		for (int i = 0; i < 100 && !socket.isClosed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(socket.isClosed());
	}

	@Test
	public void describesPacketAndReply() {
		ReadRedlinkPacket packet = new ReadRedlinkPacket(ADDRESS, 4, null);
		// Before a reply, the description ends with No reply yet. After one, it shows the request
		// and reply params in hex, with the reply's fourth param holding the word and the sixth
		// holding the message size 0x1c.
		assertTrue(packet.toString().endsWith("No reply yet."));
		write(ADDRESS, 4, 0x12345678);
		client.sendRequestBlocking(packet);
		assertTrue(packet.toString(), packet.toString().startsWith("ReadRedlinkPacket: header=23, params=(0x0,0x0,0x20000000,0x4,0x0,0x1c,)"));
		assertTrue(packet.toString(), packet.toString().contains("reply: status=0x0, params=(0x0,0x0,0x0,0x12345678,0x0,0x1c,)"));
	}

	@Test
	public void requestAfterServerClosedReachesMonitorAsError() {
		// After answering CLOSE the stub stops serving this connection, so the next request fails
		// and its monitor gets an ERROR status.
		client.sendRequestBlocking(new AnyPacket(RedlinkPacketTypes.CLOSE.getId(), new int[] { 0, 0, 0, 0, 0, AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE }, new byte[0]));
		DataRequestMonitor<Integer> drm = monitor();
		client.sendRequestBlocking(new ConfigureRedlinkPacket(0, 0, 0, 0, drm));
		assertEquals(IStatus.ERROR, drm.getStatus().getSeverity());
	}

	@Test
	public void fillArrayFromSocketReportsAFailingStream() {
		// Failures are logged to System.err, which is captured here and restored in finally so
		// that later tests print normally.
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		System.setErr(new PrintStream(logged));
		try {
			// A stream that throws makes fillArrayFromSocket return false and log the exception
			// along with its message.
			assertFalse(RedlinkClient.fillArrayFromSocket(new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("broken stream");
				}
			}, new byte[4]));
		} finally {
			System.setErr(err);
		}
		assertTrue(logged.toString().contains("Exception when reading from client"));
		assertTrue(logged.toString().contains("broken stream"));
	}

	@Test
	public void refusesMalformedPackets() {
		// The header claims a message size of 30, while the 28-byte parameter block plus one
		// payload byte makes 29, so parsing it is refused.
		byte[] request = new AnyPacket(RedlinkPacketTypes.DONOTHING.getId(), new int[] { 0, 0, 0, 0, 0, 30 }, new byte[] { 1 }).toBytes();
		try {
			new AnyPacket(request, 1);
			fail("message size 30 with a payload of 1");
		} catch (IllegalArgumentException expected) {
		}
		// One byte over IPC_BUFFER_SIZE. AnyPacket refuses it when built, while the
		// WriteBlockRedlinkPacket is built but its send returns false, the result the client gives
		// when the packet's runnable throws.
		byte[] tooLarge = new byte[AbstractRedlinkPacket.IPC_BUFFER_SIZE + 1];
		try {
			new AnyPacket(RedlinkPacketTypes.WRITE_BLOCK.getId(), new int[6], tooLarge);
			fail("payload over IPC_BUFFER_SIZE");
		} catch (IllegalStateException expected) {
		}
		assertFalse(client.sendRequestBlocking(new WriteBlockRedlinkPacket(ADDRESS, tooLarge.length, tooLarge, null)));
	}

	@Test
	public void refusesSecondReply() {
		// A packet already answered by read refuses a second reply.
		ReadRedlinkPacket packet = read(ADDRESS, 4);
		try {
			packet.handleReply(new byte[AbstractRedlinkPacket.SIMPLE_PARAMBLOCK_SIZE]);
			fail("second reply");
		} catch (IllegalStateException expected) {
		}
	}
}
