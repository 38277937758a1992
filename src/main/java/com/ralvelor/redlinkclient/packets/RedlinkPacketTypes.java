package com.ralvelor.redlinkclient.packets;

/**
 * Enumeration of the packet types.
 *
 */
public enum RedlinkPacketTypes {
	/**
	 * do nothing packet
	 */
	DONOTHING(0),
	/**
	 * clear any past errors
	 */
	CLEARERRORS(1),
	/**
	 * add a repeating read operation to the list of outstanding DMAP
	 * transactions
	 */
	REPEATREADDPAP(2),
	/**
	 * add a repeating write operation to the list of outstanding DMAP
	 * transactions
	 */
	REPEATWRITEDPAP(3),
	/**
	 * queues a read to the dap
	 */
	QREADDPAP(4),
	/**
	 * queues a write to the dap
	 */
	QWRITEDPAP(5),
	/**
	 * returns number of DAP reads that have been queued up
	 */
	GETNUMREADS(6),
	/**
	 * returns number of DAP writes that have been queued up
	 */
	GETNUMWRITES(7),
	/**
	 * cancels all outstanding transfers queued up
	 */
	CANCELTRANSFERS(8),
	/**
	 * starts the jtag operations
	 */
	STARTTRANSFERS(9),
	/**
	 * read a single DP/AP register
	 */
	READDPAP(10),
	/**
	 * write a single DP/AP register
	 */
	WRITEDPAP(11),
	/**
	 * read device ID from each device in SWD topology
	 */
	TAPREADIDCODE(12),
	/**
	 * sets a configuration property
	 */
	SETPROPERTY(13),
	/**
	 * sets current probe Id the client is communicating with
	 */
	SETPROBEINDEX(14),
	/**
	 * sets the core the client is communicating with
	 */
	SETCOREINDEX(15),
	/**
	 * write single word using JTAG
	 */
	WRITE32(20),
	/**
	 * write single half word using JTAG
	 */
	WRITE16(21),
	/**
	 * write single byte using JTAG
	 */
	WRITE8(22),
	/**
	 * read single word using JTAG
	 */
	READ32(23),
	/**
	 * read half single word using JTAG
	 */
	READ16(24),
	/**
	 * read byte using JTAG
	 */
	READ8(25),
	/**
	 * configures parameters for the device
	 */
	CONFIGURE(26),
	/*
	 * closes down JTAG link
	 */
	CLOSE(27),
	/**
	 * request DWT functionality from debug tools
	 */
	REQUEST_DWT(28),
	/**
	 * release DWT functionality by debug tools
	 */
	RELEASE_DWT(29),
	/**
	 * requests the SWO buffer contents
	 */
	REQUEST_SWO(30),
	/**
	 * write a block of words (no word address just bytes)
	 */
	WRITE_BLOCK(34),
	/**
	 * read a block of words (no word address just byte)
	 */
	READ_BLOCK(31),
	/**
	 * masked write to memory
	 */
	MASKED_WRITE(32),
	/**
	 * request the repeated (multiple) read packet, essentially
	 * performing a read operation on a single address multiple times.
	 */
	REPEATED_READ32(33),
	/**
	 * set voltage config
	 */
	VOLTAGE_CONFIGURE(38),
	/**
	 * request the power usage buffer
	 */
	VOLTAGE_GET_BUFFER(37);

	/**
	 * The id, not the ordinal, is what a packet header carries. Declaration order differs from id
	 * order (READ_BLOCK 31 follows WRITE_BLOCK 34, VOLTAGE_GET_BUFFER 37 follows 38), and ids 16
	 * to 19, 35 and 36 are not used here, so never derive an id from ordinal().
	 */
	private int id;

	RedlinkPacketTypes(int id) {
		this.id = id;
	}

	/**
	 * Each id must stay unique, since a header holds only this number to tell packet types apart.
	 */
	public int getId() {
		return id;
	}
}
