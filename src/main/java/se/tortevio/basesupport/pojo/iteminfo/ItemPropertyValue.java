/*
 * An immutable holder for one property value, with its name and its optional property number.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The value of one item property. The number is the property number, or null when the property
 * is known by name only.
 */
public class ItemPropertyValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ItemPropertyName name;
	private final Integer number;
	private final String value;

	public ItemPropertyValue(ItemPropertyId id, String value) {
		// The ItemPropertyId is passed as the name and also supplies the number, so both come from
		// one object.
		this(id, id.getNumber(), value);
	}

	public ItemPropertyValue(ItemPropertyName name, Integer number, String value) {
		this.name = name;
		this.number = number;
		this.value = value;
	}

	public ItemPropertyName getName() {
		return name;
	}

	public Integer getNumber() {
		return number;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A property named X with value 5 prints as "X=5".
		return name + "=" + value;
	}
}
