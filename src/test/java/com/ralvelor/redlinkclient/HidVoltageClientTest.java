/*
 * Checks that HidVoltageClient carries the voltage configure and buffer packets through a
 * HidDeviceStub, whose own RedlinkServerStub computes each reply. It also checks that dispose
 * closes the device and that a null or closed device is handled.
 */
package com.ralvelor.redlinkclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.redlinkclient.packets.VoltageBufferRedlinkPacket;
import com.ralvelor.redlinkclient.packets.VoltageConfigRedlinkPacket;

import java.io.IOException;
import java.net.UnknownHostException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import redlinkserver.HidDeviceStub;

/**
 * Sends the voltage packets over the stand-in HID device.
 */
public class HidVoltageClientTest {

	@Test
	public void sendsVoltagePacketsOverHid() throws IOException {
		HidDeviceStub device = new HidDeviceStub();
		HidVoltageClient client = new HidVoltageClient(device);
		DataRequestMonitor<int[]> config = new DataRequestMonitor<int[]>(ImmediateExecutor.getInstance(), null);
		assertTrue(client.sendRequestBlocking(new VoltageConfigRedlinkPacket(0,
				VoltageConfigRedlinkPacket.INA209 | VoltageConfigRedlinkPacket.LTC2942, 10, config)));
		// Status 0, and both sensor bits echoed back by the server.
		assertArrayEquals(new int[] { 0, 3 }, config.getData());
		DataRequestMonitor<byte[]> buffer = new DataRequestMonitor<byte[]>(ImmediateExecutor.getInstance(), null);
		assertTrue(client.sendRequestBlocking(new VoltageBufferRedlinkPacket(0, 16, buffer)));
		// Sixteen bytes hold four little-endian sample numbers, 1 to 4, counted from the configure
		// above.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0 }, buffer.getData());
		client.dispose();
		try {
			// A closed HidDeviceStub throws on write, so this proves that dispose closed it.
			device.write(new byte[1]);
			fail("device must be closed");
		} catch (IOException expected) {
		}
	}

	@Test
	public void refusesNullAndClosedDevices() throws IOException {
		try {
			// A null device is refused at construction with UnknownHostException.
			new HidVoltageClient(null);
			fail("null device");
		} catch (UnknownHostException expected) {
		}
		HidDeviceStub device = new HidDeviceStub();
		device.close();
		DataRequestMonitor<int[]> config = new DataRequestMonitor<int[]>(ImmediateExecutor.getInstance(), null);
		// The device is already closed, so the packet's write fails and the failure reaches the
		// monitor as an error status rather than as data.
		HidVoltageClient client = new HidVoltageClient(device);
		client.sendRequestBlocking(new VoltageConfigRedlinkPacket(0, VoltageConfigRedlinkPacket.INA209, 10, config));
		client.dispose();
		assertEquals(IStatus.ERROR, config.getStatus().getSeverity());
	}
}
