/*
 * Maps the stored numeric ids of DM image kinds to enum constants and back.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Kind of a stored DM image. The id is the value stored in the database.
 */
public enum DmImageType {
	Latest(0), UnderProcessing(1);

	private final int id;

	DmImageType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Scans every constant for a matching id; any id other than 0 or 1 throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static DmImageType resolve(int id) {
		for (DmImageType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown DmImageType id: " + id);
	}
}
