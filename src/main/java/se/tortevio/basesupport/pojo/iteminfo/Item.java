/*
 * Holds an item's properties in a map keyed by ItemPropertyName and offers lookups by name or by
 * system-defined property. The collection constructor indexes the values and takes the item id
 * from the ITEMID property; the other accessors only read the map. A lookup by
 * SystemDefinedItemProperty builds a plain ItemPropertyName, which matches any stored key with the
 * same name string.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;

/**
 * An item: its id, its property values keyed by property name, and its SICs.
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private ItemId itemId;
	private Map<ItemPropertyName, ItemPropertyValue> itemProperties;
	private List<String> sicList;

	/**
	 * Leaves itemId and sicList null; only the map is created.
	 */
	public Item() {
		this.itemProperties = new HashMap<>();
	}

	public Item(ItemId itemId, Map<ItemPropertyName, ItemPropertyValue> itemProperties, List<String> sicList) {
		this.itemId = itemId;
		// Stores the given map itself rather than a copy, so later changes the caller makes to it
		// show here.
		this.itemProperties = itemProperties;
		this.sicList = sicList;
	}

	/**
	 * Builds an item from its property values; the item id is the value of the ITEMID property.
	 */
	public Item(Collection<ItemPropertyValue> values) {
		this.itemProperties = new HashMap<>();
		for (ItemPropertyValue value : values) {
			// If two values have the same name, the later one replaces the earlier.
			itemProperties.put(value.getName(), value);
		}
		// This must run after the map is filled. Without an ITEMID value the id wraps null.
		this.itemId = new ItemId(getItemPropertyString(SystemDefinedItemProperty.ITEMID));
	}

	public ItemId getItemId() {
		return itemId;
	}

	public Map<ItemPropertyName, ItemPropertyValue> getItemProperties() {
		return itemProperties;
	}

	public List<String> getSicList() {
		return sicList;
	}

	public void setSicList(List<String> sicList) {
		this.sicList = sicList;
	}

	public ItemPropertyValue getItemProperty(ItemPropertyName name) {
		return itemProperties.get(name);
	}

	public ItemPropertyValue getItemProperty(SystemDefinedItemProperty property) {
		return getItemProperty(new ItemPropertyName(property.getName()));
	}

	/**
	 * The value of the property, or null when the item does not have it.
	 */
	public String getItemPropertyString(ItemPropertyName name) {
		ItemPropertyValue value = getItemProperty(name);
		return value == null ? null : value.getValue();
	}

	public String getItemPropertyString(SystemDefinedItemProperty property) {
		return getItemPropertyString(new ItemPropertyName(property.getName()));
	}

	public String getItemName() {
		return getItemPropertyString(SystemDefinedItemProperty.ITEM_NAME);
	}

	/**
	 * The VALID_FROM property ("yyyy-MM-dd HH:mm:ss"), or null when it is missing or unreadable.
	 */
	public Date getValidFrom() {
		String value = getItemPropertyString(SystemDefinedItemProperty.VALID_FROM);
		if (value == null) {
			return null;
		}
		try {
			// A new formatter is made on each call, because a SimpleDateFormat keeps state while
			// it parses and is not thread-safe.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		// itemId may be null here, and then it prints as "null".
		return "Item " + itemId + " " + itemProperties.values();
	}
}
