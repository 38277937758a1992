/*
 * Stand-in for a debug probe's HID interface. There is no probe here: the device hands each
 * packet written to it to its own RedlinkServerStub, which plays the probe behind it.
 */
package redlinkserver;

import com.codeminders.hidapi.HIDDevice;

import java.io.IOException;

/**
 * A HID device whose replies come from a {@link RedlinkServerStub}.
 */
public class HidDeviceStub extends HIDDevice {

	private final RedlinkServerStub probe = new RedlinkServerStub();
	private byte[] reply;
	private boolean closed;

	/**
	 * Open a device with its own stand-in probe behind it.
	 */
	public HidDeviceStub() {
		super(0);
	}

	/**
	 * Hand the packet to the probe and keep its reply for {@link #readTimeout(byte[], int)}.
	 */
	@Override
	public int write(byte[] data) throws IOException {
		if (closed) {
			throw new IOException("HID device is closed");
		}
		reply = probe.answer(data);
		return data.length;
	}

	/**
	 * Copy the waiting reply into the buffer, as much as fits.
	 * 
	 * @return the number of bytes copied, 0 when no reply waits
	 */
	@Override
	public int readTimeout(byte[] buffer, int milliseconds) {
		if (reply == null) {
			return 0;
		}
		int count = Math.min(reply.length, buffer.length);
		System.arraycopy(reply, 0, buffer, 0, count);
		reply = null;
		return count;
	}

	@Override
	public void close() {
		closed = true;
	}
}
