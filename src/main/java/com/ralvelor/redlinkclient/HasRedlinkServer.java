package com.ralvelor.redlinkclient;

/**
 * Simple implementation of IRedlinkServerInfo describing a Redlink server on the default port.
 */
public class HasRedlinkServer implements IRedlinkServerInfo {
	/**
	 * Values are fixed at construction; only the probe, core and swv2 flag vary, never the port.
	 */
	private final int probeIndex;
	private final int coreIndex;
	
	/** Default port of a local Redlink server */
	public static final int DEFAULT_REDLINK_SERVER_PORT = 3490;

	/**
	 * Describe a server with the given probe and core index, and whether it supports swv2
	 */
	public HasRedlinkServer(int probeIndex, int coreIndex, boolean supportsSwv2) {
		this.probeIndex = probeIndex;
		this.coreIndex = coreIndex;
		this.supportsSwv2 = supportsSwv2;
	}

	private final boolean supportsSwv2;

	@Override
	public boolean supportsSwv2() {
		return supportsSwv2;
	}

	@Override
	public int getCoreIndex() {
		return this.coreIndex;
	}

	@Override
	public int getProbeIndex() {
		return this.probeIndex;
	}

	@Override
	public int getPort() {
		// Always 3490, whatever probe or core is described. RedlinkClient declares the same value
		// separately, so keep both in step.
		return DEFAULT_REDLINK_SERVER_PORT;
	}
}
