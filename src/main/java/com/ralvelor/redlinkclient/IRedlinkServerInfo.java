/*
 * Describes a Redlink server's port, probe and core indices, and swv2 support.
 */
package com.ralvelor.redlinkclient;

public interface IRedlinkServerInfo {
	boolean supportsSwv2();
	int getCoreIndex();
	int getProbeIndex();
	int getPort();

}
