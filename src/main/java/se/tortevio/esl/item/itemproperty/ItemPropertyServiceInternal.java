/*
 * Extends ItemPropertyService with server-side operations: loading the configuration, which may
 * throw InitializationException, classifying a property id, filtering PropertyValue lists into
 * string maps, and validating position properties.
 */
package se.tortevio.esl.item.itemproperty;

import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

public interface ItemPropertyServiceInternal extends ItemPropertyService {

	void readConfiguration() throws InitializationException;

	boolean isLabelColumnProperty(ItemPropertyId property);

	Map<String, String> filterLinkProperties(List<PropertyValue> properties);

	Map<String, String> filterEslProperties(List<PropertyValue> properties);

	boolean validatePositionProperties(List<PropertyValue> properties);
}
