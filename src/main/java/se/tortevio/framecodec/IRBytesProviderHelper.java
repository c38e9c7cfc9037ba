/*
 * Wraps a fixed byte array and returns that same array, ignoring both padding arguments.
 */
package se.tortevio.framecodec;

public class IRBytesProviderHelper extends IRBytesProvider {

    private final byte[] irData;

    public IRBytesProviderHelper(byte[] irData) {
        this.irData = irData;
    }

    @Override
    public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider paddedLength) {
        return irData;
    }
}
