/*
 * Pairs a parsed boolean with a flag telling whether parsing succeeded.
 */
package se.tortevio.eslconfig.rnc.jsutil;

/**
 * A boolean read from a value that a script returned, if it was one.
 */
public class JSBooleanConversionResult {

	/**
	 * When false, value is false and says nothing about the input.
	 */
	private final boolean foundConversion;
	private final boolean value;

	public JSBooleanConversionResult(boolean foundConversion, boolean value) {
		this.foundConversion = foundConversion;
		this.value = value;
	}

	public boolean isFoundConversion() {
		return foundConversion;
	}

	public boolean isValue() {
		return value;
	}
}
