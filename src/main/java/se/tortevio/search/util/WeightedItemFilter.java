package se.tortevio.search.util;

/**
 * Replaces weight positions of an item id that matches the pattern.
 * <br>
 * Pattern characters :
 * <br>
 * n - any character, kept as is <br>
 * w - replaced by the next character of replaceWith <br>
 * W - replaced by the EAN checksum <br>
 * any other character - must be equal to the item id character at the same position
 *
 */
public class WeightedItemFilter implements ItemIdFilter {
    private String pattern;
    private String replaceWith;

    /**
     * Item id produced by the last successful pattern match.
     */
    private String modifiedItemId;

    @Override
    public String modifyItemId(String itemId) {
        if (patternMatches(itemId)) {

            // Set by patternMatches only when the match succeeds.
            return modifiedItemId;
        }
        return itemId;
    }

    private boolean patternMatches(String itemId) {

        // A null id or an id of a different length never matches and is returned unchanged.
        if (itemId == null || itemId.length() != pattern.length()) {
            return false;
        }

        char[] patternChars = pattern.toCharArray();
        char[] itemIdChars = itemId.toCharArray();

        int checkSumIndex = -1;
        int j = 0;
        for (int i = 0; i < patternChars.length; i++) {
            char charCompared = patternChars[i];
            if (charCompared != 'n' && charCompared != 'w' && charCompared != 'W') {
                if (charCompared != itemIdChars[i]) {
                    return false;
                }
            } else if (charCompared == 'w') { // Replace weight
                // The j-th w takes the j-th character of replaceWith, so replaceWith needs at
                // least as many characters as the pattern has w.
                itemIdChars[i] = replaceWith.charAt(j);
                j++;
            } else if (charCompared == 'W') { // Replace and create checksum for ean codes
                checkSumIndex = i;
                // Set to zero so that the placeholder adds nothing to the checksum sum.
                itemIdChars[i] = '0';
            }

        }

        if (checkSumIndex != -1) {
            // Only the last W receives the checksum, and any earlier W positions stay 0.
            itemIdChars[checkSumIndex] = eanChecksum(itemIdChars).charAt(0);
        }
        modifiedItemId = new String(itemIdChars);
        return true;
    }

    /**
     * Calculates checksum for Ean codes
     * 
     * @param ean digits to calculate the checksum over
     * @return Ean checksum
     */
    private String eanChecksum(char[] ean) {

        int oddSum = 0;
        int evenSum = 0;
        // counting from start : even index then odd index
        for (int i = 0; i < ean.length; i++) {
            // Even indexes count once and odd indexes count three times. Every character must be a
            // digit, or parseInt throws. Example: 400638133393 followed by a zeroed digit gives 20
            // + 3 * 23 = 89, so the checksum is 1.
            if ((i % 2) == 0) {
                evenSum += Integer.parseInt(ean[i] + "");
            } else {
                oddSum += Integer.parseInt(ean[i] + "");
            }
        }
        oddSum = oddSum * 3;
        int checkSum = oddSum + evenSum;
        checkSum = 10 - (checkSum % 10);
        // A sum that is already divisible by 10 gives 0, not 10.
        if (checkSum == 10) {
            checkSum = 0;
        }
        return Integer.toString(checkSum);
    }

    @Override
    public void setPattern(String pattern) {
        this.pattern = pattern;

    }

    @Override
    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

}
