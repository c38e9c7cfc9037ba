/*
 * Names an item property and serves as the key type of item property maps.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

/**
 * The name of an item property. Two names are equal when their name strings are, so a subclass
 * such as ItemPropertyId finds the same map entry as a plain name.
 */
public class ItemPropertyName implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public ItemPropertyName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changing the name of an instance that is already a HashMap key changes its hashCode, and the
	 * map can no longer find that entry.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ItemPropertyName)) {
			return false;
		}
		String other = ((ItemPropertyName) obj).name;
		// Two null names count as equal.
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public String toString() {
		return name;
	}
}
