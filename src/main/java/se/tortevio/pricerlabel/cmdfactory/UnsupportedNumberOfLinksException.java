/*
 * Checked exception carrying the maximum link count a command supports and the count it was given,
 * which IntentFactory reads to build its failure message.
 */
package se.tortevio.pricerlabel.cmdfactory;

public class UnsupportedNumberOfLinksException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int maxSupported;
    private final int supplied;

    public UnsupportedNumberOfLinksException(String message, int maxSupported, int supplied) {
        super(message);
        this.maxSupported = maxSupported;
        this.supplied = supplied;
    }

    public int getMaxSupported() {
        return maxSupported;
    }

    public int getSupplied() {
        return supplied;
    }

}
