/*
 * Wraps a client-given item id string and compares ids by value.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

/**
 * An item id as given by a client. It may be an item id or a SIC; see {@link ValidItemId}.
 */
public class ItemId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String itemId;

	public ItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	@Override
	public int hashCode() {
		return itemId == null ? 0 : itemId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass() is used instead of instanceof, so an ItemId never equals a ValidItemId, even
		// one with the same text.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		String other = ((ItemId) obj).itemId;
		return itemId == null ? other == null : itemId.equals(other);
	}

	@Override
	public String toString() {
		return itemId;
	}
}
