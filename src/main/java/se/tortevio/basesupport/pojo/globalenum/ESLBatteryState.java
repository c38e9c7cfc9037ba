/*
 * Ties each stored battery status id to its enum constant and to the server status key that counts
 * ESLs in that state. ESLSubset builds its low battery SQL condition from these ids.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Battery state of an ESL. The id is the value stored in the PLBATTERYSTATUS column.
 */
public enum ESLBatteryState {
	OK(0, ServerStatusKey.BATTERY_STATE_OK), LOW(1, ServerStatusKey.BATTERY_STATE_LOW), UNKNOWN(2, ServerStatusKey.BATTERY_STATE_UNKNOWN);

	private final int id;
	private final ServerStatusKey key;

	ESLBatteryState(int id, ServerStatusKey key) {
		this.id = id;
		this.key = key;
	}

	/**
	 * The server status value that counts the ESLs in this battery state.
	 */
	public ServerStatusKey getKey() {
		return key;
	}

	public int getId() {
		return id;
	}

	/**
	 * A linear scan over the three constants; ids outside 0 to 2 throw IllegalArgumentException.
	 */
	public static ESLBatteryState getState(int id) {
		for (ESLBatteryState state : values()) {
			if (state.id == id) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown ESLBatteryState id: " + id);
	}
}
