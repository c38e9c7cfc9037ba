/*
 * Modulation types, each with an id string that resolve matches names against.
 */
package se.tortevio.basesupport.pojo.infrastructure;

public enum ModulationType {
	PP16("PP16"), PP4("PP4"), MCMI("MCMI");
	private final String id;

	ModulationType(String id) {
		this.id = id;
	}

	/**
	 * Matches by prefix in declaration order after uppercasing, so "pp16x" gives PP16; no match
	 * throws IllegalArgumentException.
	 */
	public static ModulationType resolve(String name) {
		for (ModulationType val : values()) {
			if (name.toUpperCase().startsWith(val.id)){
				return val;
			}
		}
		throw new IllegalArgumentException("Unsupported protocol exception");
	}

}
