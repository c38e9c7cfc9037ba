package se.tortevio.pricerlabel.dm;

/**
 *This Enum uses the states that can be used for the Firmware state of an DMPL
 *used in comparing the current DMPL Firmware revision with the latest Server Firmware Revision   
 */
public enum FirmwareStates {
	/**
	 * OK means the label's revision is at or above the server's latest, and NOTOK means the server
	 * has a newer one.
	 */
	OK(0),
	NOTOK(1),
	UNKNOWN(2); // the label's firmware revision could not be determined
	
	final int value;
	
	private FirmwareStates(int v) {
        this.value = v;
    }

	public int value() {
		return value;
	}

}
