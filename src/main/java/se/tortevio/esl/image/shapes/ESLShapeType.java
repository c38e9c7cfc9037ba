/*
 * Maps each graphic shape kind to its stored integer id, and back through a linear search over
 * values().
 */
package se.tortevio.esl.image.shapes;

/**
 * The kinds of graphic shape. The id is stored as GFX_TYPE with the shape's data.
 */
public enum ESLShapeType {
	TEXTBOX(1),
	BARCODE(2),
	IMAGE(3);

	private final int id;

	ESLShapeType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** The type with the given id, or null if there is none. */
	public static ESLShapeType resolve(int id) {
		for (ESLShapeType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		// An unknown id, such as 4, gives null.
		return null;
	}
}
