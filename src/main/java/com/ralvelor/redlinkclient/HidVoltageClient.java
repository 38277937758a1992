/*
 * Sends each queued Redlink packet to a HID device and passes the reply, trimmed to the bytes
 * actually read, back to the packet. Each runnable decrements the inherited queue counter when it
 * finishes.
 */
package com.ralvelor.redlinkclient;

import com.codeminders.hidapi.HIDDevice;
import com.ralvelor.redlinkclient.packets.IRedlinkPacket;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class HidVoltageClient extends AbstractPacketClient {
	private final HIDDevice device;

	public HidVoltageClient(HIDDevice device) throws UnknownHostException, IOException {
		// A null device is rejected at construction.
		if(device == null) {
			throw new UnknownHostException("Null hid device passed to HidVoltageClient");
		}
		
		this.device = device;
	}
	

	@Override
	protected Runnable makePacketRunnable(final IRedlinkPacket packet) {
		return new Runnable() {
			@Override
			public void run() {
				byte[] reply = new byte[65];
				byte[] packetBytes = packet.toBytes();
				int bytesWritten = -1;
				try {
					bytesWritten = device.write(packetBytes);
				} catch (IOException e) {
					packet.handleFailure(e);
				}
				// bytesWritten stays -1 only when write threw, and that failure is already
				// reported, so no read is tried.
				if(bytesWritten != -1) {
					// read reply
					int bytesRead = device.readTimeout(reply, 10);
					// A read that returns no bytes within the timeout is reported as a failure.
					if(bytesRead > 0) {
						byte[] truncated = Arrays.copyOf(reply, bytesRead); // cut off padding
						packet.handleReply(truncated);
					} else {
						packet.handleFailure(new IOException("Client unable to receive full packet from server"));
					}
				}
				// This runs after the reply path and after both failure paths.
				queueLength.decrementAndGet();
			}
		};
	}

	/**
	 * Close the HID device
	 */
	@Override
	protected void disposeConnection() {
		try {
			device.close();
		} catch (IOException e) {
			Activator.getDefault().log(e.getMessage());
		}
	}

}
