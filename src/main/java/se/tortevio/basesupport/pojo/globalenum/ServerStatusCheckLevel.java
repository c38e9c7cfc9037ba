/*
 * Maps the API check level number to a constant; only level 0, SIMPLE, exists.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * How thoroughly isAlive checks the server; the id is the level number of the public API.
 */
public enum ServerStatusCheckLevel {
	SIMPLE(0); 

	private final int id;

	ServerStatusCheckLevel(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Because SIMPLE is the only constant, every id except 0 throws IllegalArgumentException.
	 */
	public static ServerStatusCheckLevel resolve(int id) {
		for (ServerStatusCheckLevel value : values()) {
			if (value.id == id) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown ServerStatusCheckLevel: " + id);
	}
}
