/*
 * Gives each protocol type a one-byte code; parseByte turns "16" into 16, and text outside -128 to
 * 127 would fail when the enum loads.
 */
package se.tortevio.esl.type;

/**
 * Protocol codes of the ESL protocol types.
 */
public enum ProtocolType {

    SEGMENT(Byte.parseByte("4")),
    DM(Byte.parseByte("5")),
    MCMI(Byte.parseByte("16")),
    WARP(Byte.parseByte("9")),
    IR_KEY(Byte.parseByte("6"));


    private final byte protocolCode;

    ProtocolType(byte protocolCode) {
        this.protocolCode = protocolCode;
    }

    public byte getProtocolCode() {
        return this.protocolCode;
    }
}
