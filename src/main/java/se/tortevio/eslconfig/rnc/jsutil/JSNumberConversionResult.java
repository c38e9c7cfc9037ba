/*
 * Pairs a parsed int with a flag telling whether the input was an integral number.
 */
package se.tortevio.eslconfig.rnc.jsutil;

/**
 * An integer read from a value that a script returned, if it was one.
 */
public class JSNumberConversionResult {

	/**
	 * When false, value is 0 and says nothing about the input.
	 */
	private final boolean foundConversion;
	private final int value;

	public JSNumberConversionResult(boolean foundConversion, int value) {
		this.foundConversion = foundConversion;
		this.value = value;
	}

	public boolean isFoundConversion() {
		return foundConversion;
	}

	public int getValue() {
		return value;
	}
}
