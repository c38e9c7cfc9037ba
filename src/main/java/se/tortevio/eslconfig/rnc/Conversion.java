/*
 * Defines the pluggable text conversion: execute gets the field text, the item's properties, the
 * global parameters and the configured arguments, and returns the replacement.
 */
package se.tortevio.eslconfig.rnc;

import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;

/**
 * A conversion of a field presentation, named by its class in the label configuration: it turns
 * the text of the field into new text. It returns a String, a ConversionResult (text with
 * overridden field properties), or null to clear the text. A conversion may throw
 * FailedLabelException to fail the label.
 */
public interface Conversion {

	Object execute(String text, Map<ItemPropertyName, String> itemProperties, Map<String, String> globalParameters,
			List<Object> arguments);
}
