package com.ralvelor.redlinkclient;

import com.ralvelor.redlinkclient.packets.IRedlinkPacket;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common base of the packet clients. Packets are handed to one single-thread executor, so they go
 * out and complete in the order they were sent.
 */
public abstract class AbstractPacketClient {

	/**
	 * Number of packets sent and not yet done. Each subclass's packet runnable decrements it once
	 * the packet has been handled.
	 */
	protected final AtomicInteger queueLength = new AtomicInteger();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Queue a packet; its reply or failure reaches the packet later.
	 */
	public void sendRequest(IRedlinkPacket packet) {
		queueLength.incrementAndGet();
		executor.execute(makePacketRunnable(packet));
	}

	/**
	 * Queue a packet and wait until it is done.
	 * 
	 * @return true once the packet has been handled, false if the wait was interrupted or the
	 *         packet's runnable threw
	 */
	public boolean sendRequestBlocking(IRedlinkPacket packet) {
		queueLength.incrementAndGet();
		try {
			executor.submit(makePacketRunnable(packet)).get();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			return false;
		}
	}

	/**
	 * @return the number of packets sent and not yet done
	 */
	public int getQueueLength() {
		return queueLength.get();
	}

	/**
	 * Close the connection, then let the packets already queued finish and stop the executor.
	 */
	public void dispose() {
		disposeConnection();
		executor.shutdown();
	}

	/**
	 * @return a runnable that sends the packet, hands it its reply or failure and then decrements
	 *         {@link #queueLength}
	 */
	protected abstract Runnable makePacketRunnable(IRedlinkPacket packet);

	/**
	 * Close whatever connection the client holds.
	 */
	protected abstract void disposeConnection();
}
