/*
 * Maps each flash mode of a segment label to the control bits byte that getMode returns.
 */
package se.tortevio.eslconfig.configpojo;

/**
 * How a segment label flashes, with its flash control bits: not at all, only its flash fields, or
 * any field (the LED flash is on).
 */
public enum FlashModes {
    FLASH_OFF((byte) 0),
    FLASH_FIELDS((byte) 4),
    FLASH_ANY((byte) 7);

    private final byte mode;

    FlashModes(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }
}
