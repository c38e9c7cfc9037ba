/*
 * Value object pairing a nullable link order with a visibility flag, with equality and hashing
 * over both fields.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

public class LinkParameters {
	private final Integer linkOrder;
	private final boolean visible;

	/**
	 * Names the constructor parameters so frameworks that read this annotation can build the
	 * object from the properties linkOrder and visible.
	 */
	@ConstructorProperties({"linkOrder", "visible"})
	public LinkParameters(Integer linkOrder, boolean visible) {
		this.linkOrder = linkOrder;
		this.visible = visible;
	}

	public Integer getLinkOrder() {
		return this.linkOrder;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof LinkParameters)) return false;
		final LinkParameters other = (LinkParameters) o;
		// A subclass can override canEqual to refuse equality with a plain LinkParameters, which
		// keeps equals symmetric.
		if (!other.canEqual((Object) this)) return false;
		final Object this$linkOrder = this.getLinkOrder();
		final Object other$linkOrder = other.getLinkOrder();
		if (this$linkOrder == null ? other$linkOrder != null : !this$linkOrder.equals(other$linkOrder)) return false;
		if (this.isVisible() != other.isVisible()) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof LinkParameters;
	}

	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $linkOrder = this.getLinkOrder();
		// A null link order adds 43; e.g. linkOrder 3 and visible true give (59 + 3) * 59 + 79 =
		// 3737.
		result = result * PRIME + ($linkOrder == null ? 43 : $linkOrder.hashCode());
		result = result * PRIME + (this.isVisible() ? 79 : 97);
		return result;
	}

	public String toString() {
		return "LinkParameters(linkOrder=" + this.getLinkOrder() + ", visible=" + this.isVisible() + ")";
	}
}
