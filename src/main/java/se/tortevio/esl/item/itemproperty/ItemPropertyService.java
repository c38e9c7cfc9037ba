/*
 * Declares reading item properties (all, by source type, or one by number, name or
 * SystemDefinedItemProperty), exporting them to a File or OutputStream, importing from an
 * InputStream, and saving a change set.
 */
package se.tortevio.esl.item.itemproperty;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import se.tortevio.basesupport.pojo.exception.ItemPropertyNotSavedException;
import se.tortevio.basesupport.pojo.globalenum.ItemPropertyResponse;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;

public interface ItemPropertyService {

	List<ItemProperty> getProperties();

	List<ItemProperty> getProperties(ItemPropertySourceType type);

	ItemProperty getProperty(int number);

	ItemProperty getProperty(String name);

	ItemProperty getProperty(SystemDefinedItemProperty property);

	void exportToFile(File file);

	void exportToOutputStream(OutputStream os);

	void importFromInputStream(InputStream is);

	/**
	 * Takes the properties to add, update and remove as three lists in one call and may throw the
	 * checked ItemPropertyNotSavedException.
	 */
	ItemPropertyResponse save(List<ItemProperty> add, List<ItemProperty> update, List<ItemProperty> remove) throws ItemPropertyNotSavedException;
}
