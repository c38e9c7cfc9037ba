/*
 * Ties each stored PLSTATE id to an ESL state and to its server status counter key. ESLSubset
 * embeds these ids in its SQL.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of an ESL. The id is the value stored in the PLSTATE column.
 */
public enum ESLState {
	OK(0, ServerStatusKey.STATE_OK), WAITING_FOR_UPDATE(1, ServerStatusKey.STATE_WFU), ROAMING(2, ServerStatusKey.STATE_ROAMING),
	/**
	 * The ids are not contiguous: 3 to 5 have no constant.
	 */
	FAILED(6, ServerStatusKey.STATE_FAIL);

	private final int id;
	private final ServerStatusKey key;

	ESLState(int id, ServerStatusKey key) {
		this.id = id;
		this.key = key;
	}

	/**
	 * The server status value that counts the ESLs in this state.
	 */
	public ServerStatusKey getKey() {
		return key;
	}

	public int getId() {
		return id;
	}

	/**
	 * An unmatched id, such as 3, throws IllegalArgumentException.
	 */
	public static ESLState getState(int id) {
		for (ESLState state : values()) {
			if (state.id == id) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown ESLState id: " + id);
	}
}
