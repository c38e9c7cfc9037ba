/*
 * Maps the API resize number to how a posted image is fitted: 0 for no resize, 1 to keep the
 * aspect ratio, 2 to stretch.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * How a posted image is fitted to the ESL; the id is the resize number of the public API.
 */
public enum ResizePolicy {
	NO_RESIZE(0), MAINTAIN_ASPECT_RATIO(1), STRETCH(2);

	private final int id;

	ResizePolicy(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Numbers other than 0 to 2 throw IllegalArgumentException.
	 */
	public static ResizePolicy resolve(int id) {
		for (ResizePolicy value : values()) {
			if (value.id == id) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown ResizePolicy: " + id);
	}
}
