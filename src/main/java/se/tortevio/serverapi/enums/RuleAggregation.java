/*
 * All is stored as 0 and Any as 1, and getDbRep and resolv convert between them.
 */
package se.tortevio.serverapi.enums;

/**
 * How the results of several rules are combined: all must hold, or any one is enough.
 */
public enum RuleAggregation {
	All,
	Any;

	/**
	 * The stored index that resolv reads back.
	 */
	public int getDbRep() {
		return ordinal();
	}

	/**
	 * Looks the aggregation up by its stored index.
	 */
	public static RuleAggregation resolv(int value) {
		// Values other than 0 and 1 throw IllegalArgumentException with the value in the message.
		if (value < 0 || value >= values().length) {
			throw new IllegalArgumentException("Unknown rule aggregation: " + value);
		}
		return values()[value];
	}
}
