/*
 * Serializable holder for a list of item properties. The constructor and the getter keep and
 * return the same list object, without copying or checking it.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.Serializable;
import java.util.List;

/**
 * The custom item properties, as written to and read from an item property export file.
 */
public class ItemPropertyExport implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ItemProperty> itemProperties;

	public ItemPropertyExport(List<ItemProperty> itemProperties) {
		this.itemProperties = itemProperties;
	}

	public List<ItemProperty> getItemProperties() {
		return itemProperties;
	}
}
