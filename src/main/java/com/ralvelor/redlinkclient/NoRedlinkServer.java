package com.ralvelor.redlinkclient;

/**
 * A no-op implementation of IRedlinkServerInfo, for use when there is no redlink server present.
 * accessors will give either negative or false values by default. 
 *
 */
public class NoRedlinkServer implements IRedlinkServerInfo {

	@Override
	public boolean supportsSwv2() {
		return false;
	}

	@Override
	public int getCoreIndex() {
		return -1;
	}

	@Override
	public int getProbeIndex() {
		return -1;
	}

	@Override
	public int getPort() {
		// Port -1 is outside the socket port range, so RedlinkClient(IRedlinkServerInfo) throws
		// instead of connecting.
		return -1;
	}
}
