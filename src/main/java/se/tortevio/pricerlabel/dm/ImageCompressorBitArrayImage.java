/*
 * Compresses a bit image in two steps. calculateRLC splits the bits into runs of equal value, and
 * calculateGamma writes the first bit followed by each run length as a gamma code. Runs always
 * alternate between 0 and 1, so the first bit is all a reader needs to restore the pixel values.
 * getCompressedImage is the only entry point and chains the two steps.
 */
package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.pricerlabel.dm.image.BitArrayImage;

/**
 * Create the Rl Gamma encoded stream for bit array image
 */
public final class ImageCompressorBitArrayImage {

	// Utility class
	private ImageCompressorBitArrayImage() {
	}

    /**
     * Example: bits 0011101 give runs [2, 3, 1, 1]. The last run is added inside the loop when i
     * reaches the final index, whether that bit continues a run or starts a new one. Empty input
     * gives an empty list.
     */
    private static List<Integer> calculateRLC(final BitArrayImage bitString) {
        int counter = 1;
        // Length/10 is only a starting capacity; the list grows as needed.
        final List<Integer> rlcList = new ArrayList<Integer>(bitString.getLength() / 10);
        final int strLength = bitString.getLength();
        if (strLength > 0) {
            int lastPix = bitString.getBit(0);
            for (int i = 1; i < strLength; i++) {
                final int currentPix = bitString.getBit(i);
                if (currentPix == lastPix) {
                    counter++;
                    if (i == (strLength - 1)) {
                        rlcList.add(counter);
                    }
                } else {
                    rlcList.add(counter);
                    counter = 1;
                    if (i == (strLength - 1)) {
                        rlcList.add(counter);
                    }
                }
                lastPix = currentPix;
            }
        }
        return rlcList;
    }

    private static BitArrayImage calculateGamma(final int szFirstBit, final List<Integer> alRLC) {
        final StringBuilder gammaStringBuffer = new StringBuilder();
        gammaStringBuffer.append(szFirstBit);
        for (int i = 0; i < alRLC.size(); i++) {
            // Each length L is written as (bit count - 1) zeros followed by its binary form.
            // Example: 5 is "101", written "00101"; 1 is written "1". Lengths are at least 1, so
            // the zero count never goes negative.
            final String szGammaFraction = Integer.toBinaryString(alRLC.get(i));
            final char[] gammaFraction = new char[szGammaFraction.length() - 1];
            for (int j = 0; j < gammaFraction.length; j++) {
                gammaFraction[j] = '0';
            }
            gammaStringBuffer.append(gammaFraction);
            gammaStringBuffer.append(szGammaFraction);
        }
        final char[] tmp = gammaStringBuffer.toString().toCharArray();
        final BitArrayImage result = new BitArrayImage(tmp.length);
        for (int i = 0; i < tmp.length; i++) {
            // Only '1' characters set bits, turning the text bit string into a BitArrayImage of
            // the same length.
            if (tmp[i] != '0') {
                result.setBit(i);
            }
        }
        return result;
    }

	public static BitArrayImage getCompressedImage(final BitArrayImage imageBits) {
		final int firstBit = imageBits.getBit(0);
		final List<Integer> al = calculateRLC(imageBits);
		return calculateGamma(firstBit, al);
	}
}
