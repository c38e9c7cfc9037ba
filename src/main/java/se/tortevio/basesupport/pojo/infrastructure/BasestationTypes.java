/*
 * Base station models, each with a maximum frame size: 64 for MINI, 192 for the rest.
 */
package se.tortevio.basesupport.pojo.infrastructure;

public enum BasestationTypes {
	MINI(64), E32(192), nTRX(192), E3(192), UNKNOWN(192);

	private final int maxFrameSize;

	BasestationTypes(int maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

}
