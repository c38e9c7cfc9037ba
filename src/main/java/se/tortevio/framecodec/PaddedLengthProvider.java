package se.tortevio.framecodec;

/**
 * Convenience interface for getting the padded length field of IR messages.
 *
 */
public interface PaddedLengthProvider {

    /**
     * Values above 127 read as negative unless masked with 0xFF.
     */
    public byte getPaddedLength();


}
