/*
 * Pairs an ItemPropertyId with an optional system definition, and most getters hand the call on to
 * the id. getItemProperty builds one from a system property's default id and switches that id to
 * PRICE when asked. Equality and hashing rest on the id alone. Visibility comes from the system
 * definition when there is one, and otherwise from the id's visible flag.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.Serializable;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;

/**
 * An item property as configured: its definition, and the system defined property it stands for,
 * or null for a custom property.
 */
public class ItemProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private ItemPropertyId id;
	private SystemDefinedItemProperty systemDefinition;

	public ItemProperty(ItemPropertyId id, SystemDefinedItemProperty systemDefinition) {
		this.id = id;
		this.systemDefinition = systemDefinition;
	}

	/**
	 * The default definition of a system defined property; a price field gets the PRICE type.
	 */
	public static ItemProperty getItemProperty(SystemDefinedItemProperty property, boolean priceField) {
		// setType below changes the returned id object in place rather than a copy made here.
		ItemPropertyId id = property.getDefaultItemPropertyId();
		if (priceField) {
			id.setType(ItemPropertyType.PRICE);
		}
		return new ItemProperty(id, property);
	}

	public ItemPropertyId getId() {
		return id;
	}

	public void setId(ItemPropertyId id) {
		this.id = id;
	}

	public SystemDefinedItemProperty getSystemDefinition() {
		return systemDefinition;
	}

	public boolean isSystemDefault() {
		return systemDefinition != null;
	}

	/**
	 * These accessors call through id and throw NullPointerException while id is null.
	 */
	public String getName() {
		return id.getName();
	}

	public int getNumber() {
		return id.getNumber();
	}

	public int getSize() {
		return id.getSize();
	}

	public int getHistoryLength() {
		return id.getHistoryLength();
	}

	public boolean isPriceField() {
		return id.getType() == ItemPropertyType.PRICE;
	}

	public boolean isPosition() {
		return id.getType() == ItemPropertyType.POSITION;
	}

	public boolean isVisibleInWebGui() {
		// A custom property is visible for any non-zero flag, for example 1; 0 hides it.
		return systemDefinition != null ? systemDefinition.isVisibleInWebGui() : id.getVisible() != 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hashes whatever the system definitions are.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ItemProperty)) {
			return false;
		}
		ItemPropertyId other = ((ItemProperty) obj).id;
		// The system definition is not compared, so a custom and a system property with equal ids
		// are equal.
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" for a null id instead of throwing.
		return String.valueOf(id);
	}
}
