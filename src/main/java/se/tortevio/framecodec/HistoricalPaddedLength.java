/*
 * Supplies a fixed padded frame length of 23 bytes.
 */
package se.tortevio.framecodec;

public class HistoricalPaddedLength implements PaddedLengthProvider {
    @Override
    public byte getPaddedLength() {
        return 23;
    }
}
