/*
 * Maps the stored ROAMLEVEL values to FAST, NORMAL and SLOW.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Roaming level of an ESL. The id is the value stored in the ROAMLEVEL column (1 to 3).
 */
public enum RoamLevel {
	FAST(1), NORMAL(2), SLOW(3);

	private final int id;

	RoamLevel(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * 0, and any other value outside 1 to 3, throws IllegalArgumentException instead of giving a
	 * default.
	 */
	public static RoamLevel getRoamLevel(int id) {
		for (RoamLevel level : values()) {
			if (level.id == id) {
				return level;
			}
		}
		throw new IllegalArgumentException("Unknown RoamLevel id: " + id);
	}
}
