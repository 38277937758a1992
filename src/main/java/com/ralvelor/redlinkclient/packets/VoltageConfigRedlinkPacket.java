/*
 * Sends a VOLTAGE_CONFIGURE request for one probe, with an enable value and a period, and returns
 * the probe's answer as a two-element int array through an optional monitor.
 */
package com.ralvelor.redlinkclient.packets;

import java.io.IOException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class VoltageConfigRedlinkPacket extends AbstractRedlinkPacket {
	
	/**
	 * These are single-bit flags that can be or'ed together: INA209 is 1 and LTC2942 is 2.
	 * DISCOVER_ALL sets all eight low bits.
	 */
	public static final int INA209 = 1;
	public static final int LTC2942 = 1 << 1;
	public static final int DISCOVER_ALL = 0xff;

	private final DataRequestMonitor<int[]> drm;

	public VoltageConfigRedlinkPacket(int probeIndex, int enable, int period, DataRequestMonitor<int[]> drm) {
		this.header = RedlinkPacketTypes.VOLTAGE_CONFIGURE.getId();
		this.param[0] = probeIndex;
		this.param[1] = 0;
		this.param[2] = enable;
		this.param[3] = period;
		this.param[4] = 0;
		this.drm = drm;
	}

	@Override
	public void handleReply(byte[] packet) {
		this.extractReply(packet);
		if( drm  != null) {
			// Callers read the result by index: element 0 is the reply status from extractReply
			// and element 1 is the first reply parameter.
			int[] reply = new int[2];
			reply[0] = this.status;
			reply[1] = this.replyParam[0];
			drm.done(reply);
		}
	}

	@Override
	public void handleFailure(IOException exception) {
		if (drm != null) {
			drm.done(new Status(IStatus.ERROR, "com.ralvelor.redlinkclient", 0 , "Problem obtaining configuring power reporting." , exception));
		}
	}

	
}
