/*
 * Four view types stored by their names; getValue writes the name and resolve reads it back.
 */
package se.tortevio.serverapi.enums;

/**
 * The kinds of view a label model has: the price view, the info view, the view shown when the
 * label is off, and the overlay that is printed as a sticker.
 */
public enum ViewType {
	PRICE,
	INFO,
	OFF,
	OVERLAY;

	/**
	 * The stored name that resolve reads back.
	 */
	public String getValue() {
		return name();
	}

	/**
	 * Looks a view type up by its name, ignoring case. An unknown name throws
	 * IllegalArgumentException.
	 */
	public static ViewType resolve(String name) {
		for (ViewType type : values()) {
			// Trimming and ignoring case let " price " resolve to PRICE; a null name throws
			// NullPointerException from trim before any match.
			if (type.name().equalsIgnoreCase(name.trim())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown view type: " + name);
	}
}
