/*
 * Holds the converted text, which can be replaced, and a map of field property overrides that is
 * never null.
 */
package se.tortevio.eslconfig.rnc;

import java.util.HashMap;
import java.util.Map;

/**
 * The text of a field after its conversions, and the field properties (e.g. colours of a
 * graphics field or "FLASH" of a segment field) that the conversions override.
 */
public class ConversionResult {

	private String text;
	private final Map<String, Object> overriddenFieldProperties = new HashMap<>();

	public ConversionResult(String text) {
		this.text = text;
	}

	/**
	 * A null map is accepted; its entries are copied, so later changes to the caller's map do not
	 * reach this result.
	 */
	public ConversionResult(String text, Map<String, Object> overriddenFieldProperties) {
		this.text = text;
		if (overriddenFieldProperties != null) {
			this.overriddenFieldProperties.putAll(overriddenFieldProperties);
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Map<String, Object> getOverriddenFieldProperties() {
		return overriddenFieldProperties;
	}
}
