/*
 * Converts between the stored ids of flash LED keep-alive entries and their two states.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a flash LED keep-alive entry. The id is the value stored in the database.
 */
public enum LedKeepAliveState {
	OK(0), REMOVAL_PENDING(1);

	private final int id;

	LedKeepAliveState(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Any id other than 0 or 1 throws IllegalArgumentException.
	 */
	public static LedKeepAliveState getState(int id) {
		for (LedKeepAliveState state : values()) {
			if (state.id == id) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown LedKeepAliveState id: " + id);
	}
}
