/*
 * Checked exception carrying only a message, constructible only within this package.
 */
package se.tortevio.printstickers;

public class OverlayPrintRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    OverlayPrintRequestException(String szMessage) {
        super(szMessage);
    }
}
