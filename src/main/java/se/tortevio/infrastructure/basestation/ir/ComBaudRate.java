package se.tortevio.infrastructure.basestation.ir;

/**
 *         Baud rates used for the communication between the host and the
 *         basestation.
 * 
 */

public enum ComBaudRate {
	/**
	 * Values are serial line speeds in bits per second.
	 */
	SLOW(9600), FAST(19200);

	private int value;

	ComBaudRate(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
