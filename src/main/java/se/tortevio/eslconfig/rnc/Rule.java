/*
 * Defines the pluggable visibility check in two forms: validateInputData sees the item data and
 * the multi item property, and validateConversionResult sees the converted text; both get the
 * global parameters and the configured argument.
 */
package se.tortevio.eslconfig.rnc;

import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.serverapi.ec.EslMultiItemProperty;

/**
 * A rule of a field presentation, named by its class in the label configuration: it decides from
 * the item data, or from the converted text, whether the field is shown. A rule may throw
 * FailedLabelException to fail the label.
 */
public interface Rule {

	boolean validateInputData(Map<ItemPropertyName, String> itemProperties, Map<String, String> globalParameters,
			EslMultiItemProperty multiProp, String argument);

	boolean validateConversionResult(String text, Map<ItemPropertyName, String> itemProperties,
			Map<String, String> globalParameters, String argument);
}
