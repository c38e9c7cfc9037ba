/*
 * Checked exception that carries an optional message and declares a fixed serialVersionUID for
 * serialization.
 */
package se.tortevio.dbaccess;

public class SQLQueryParsingException
        extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    public SQLQueryParsingException() {
        super();
    }

    public SQLQueryParsingException(String szMessage) {
        super(szMessage);
    }
}
