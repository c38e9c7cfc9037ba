/*
 * Gives each frame tag a fixed byte from 0 to 2, small enough for the two low bits; getTagId
 * returns that byte unchanged.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 * Tag id of a TD_TRIRPL frame (low two bits of the tag byte): single frame, start or stop of a
 * continuous transmission.
 */
public enum TagId {
	SINGLE_FRAME((byte) 0x00),
	START_CONTINUOUS_FRAME((byte) 0x01),
	STOP_CONTINUOUS_FRAME((byte) 0x02);

	private final byte tagId;

	TagId(byte tagId) {
		this.tagId = tagId;
	}

	public byte getTagId() {
		return tagId;
	}
}
