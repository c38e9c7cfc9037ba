/*
 * Checked exception carrying only a message, with a public constructor.
 */
package se.tortevio.printstickers;

public class PrintStickersException extends Exception {

    private static final long serialVersionUID = 1L;

    public PrintStickersException(String szMessage) {
        super(szMessage);
    }
}
