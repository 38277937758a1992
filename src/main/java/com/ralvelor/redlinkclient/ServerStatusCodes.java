package com.ralvelor.redlinkclient;

/**
 * Response codes returned by the server.
 *
 */
public enum ServerStatusCodes {
	/** Command successfully executed */
    STATUS_SUCCESS(0),
    // Redlink Protocol Return Codes
    /** Invalid Command, not no operation, */
    STATUS_PROT_INVALID_COMMAND(1),
    /** Check wiring and line pulls */
    STATUS_PROT_COMMAND_FAILED(2),
    
    /** Check for hold/hardware reset */
    STATUS_PROT_AP_TIMEOUT(3),
    
    /** Check wiring and line pulls */
    STATUS_PROT_WIRE_ERROR(4),
    
    /** Check for hold/hardware reset */
    STATUS_PROT_ACK_FAULT(5),
    
    /** DP not connected */
    STATUS_PROT_DP_NOT_CONNECTED(6),
    
    /** Command not supported in current state */
    STATUS_COMMAND_NOT_SUPPORTED(7),
    
    // LPCXpresso Interface return codes
    /** Invalid parameter */
    STATUS_API_INVALID_PARAMETER(0x40),
    
    /** Invalid buffer size */
    STATUS_API_INVALID_BUFFER_SIZE(0x41),
    
    /** Command not supported in current state of operation */
    STATUS_API_NOT_SUPPORTED(0x42),
    
    /** Not in bootloader operating mode */
    STATUS_API_NOT_IN_BOOTLOAD_MODE(0x43),
    
    /** Not in LPC debug operating mode */
    STATUS_API_NOT_IN_DEBUG_MODE(0x44),
    
    /** Not in Cortex debug operating mode */
    STATUS_API_NOT_IN_ARM_DEBUG_MODE(0x45),
    
    /** Failed to enter requested operating mode */
    STATUS_API_FAILED_TO_ENTER_MODE(0x46),
    
    /** Invalid transfer parameters */
    STATUS_API_INVALID_TRANSFER(0x47),
    
    /** Invalid HEX file checksum */
    STATUS_API_INVALID_HEX_CHECKSUM(0x48),
    
    /** Invalid HEX file record */
    STATUS_API_INVALID_HEX_RECORD(0x49),
    
    /** Invalid HEX file format */
    STATUS_API_INVALID_HEX_FILE(0x4A),
    
    /** Invalid device object */
    STATUS_API_INVALID_DEVICE_OBJECT(0x4B),
    
    /** Fatal API error */
    STATUS_API_FATAL_ERROR(0x4C),
    
    /** Operation was aborted */
    STATUS_API_ABORTED(0x4D),
    
    /** Probe firmware needs to be upgraded */
    STATUS_API_FW_UPGRADE_REQUIRED(0x4E),
    
    /** Not connected to target */
    STATUS_API_NOT_CONNECTED_TO_TARGET(0x4F),
    
    /** Target must be halted for operation */
    STATUS_API_TARGET_MUST_BE_HALTED(0x50),
    
    // Raw Host Interface (Device level driver) return codes
    /** Device not found */
    STATUS_HWIF_DEVICE_NOT_FOUND(0x80),
    
    /** Device not opened */
    STATUS_HWIF_DEVICE_NOT_OPENED(0x81),
    
    /** Device error */
    STATUS_HWIF_DEVICE_ERROR(0x82),
    
    /** Transfer error */
    STATUS_HWIF_TRANSFER_ERROR(0x83),
    
    /** Transfer timeout */
    STATUS_HWIF_TRANSFER_TIMEOUT(0x84),
    
    // Scriptfail code
    SCRIPTFAIL(0x90),
    
    //LPCScrypt return codes
    PROBE_NOTFOUND(0xA0),
    PROBE_ALREADYOPEN (0xA1),
    PROBE_NOTOPEN (0xA2),
    /**
     * The 0xA0 to 0xA3 values match the REDLINK_PROBE_* constants in AbstractRedlinkPacket; keep
     * both sides equal.
     */
    PROBE_INVALIDINDEX(0xA3);
	
	/**
	 * Numeric status as it appears in a reply. There is no reverse lookup, so matching a reply
	 * means comparing against code, e.g. 0xA1 is PROBE_ALREADYOPEN. Ranges: 0 to 7 protocol, 0x40
	 * to 0x50 interface, 0x80 to 0x84 device level, 0x90 script, 0xA0 to 0xA3 probe.
	 */
	public final int code;
	private ServerStatusCodes(int num) {
		this.code = num;
	}
	
}
