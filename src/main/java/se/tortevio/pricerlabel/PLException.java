package se.tortevio.pricerlabel;

import se.tortevio.basesupport.annotations.Obfuscation;

/**
 * Thrown in case of failure when exchanging data with an ESL.
 */
@Obfuscation
public class PLException extends Exception {
    /**
     * A fixed serial version keeps serialized instances readable across builds while the fields
     * stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with the specified detail message. The cause is
     * not initialized, and may subsequently be initialized by a call to
     * {@link #initCause}.
     *
     * @param message
     *            the detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public PLException(final String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param message
     *            the detail message (which is saved for later retrieval by the
     *            {@link #getMessage()} method).
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A <tt>null</tt> value is permitted,
     *            and indicates that the cause is nonexistent or unknown.)
     */
    public PLException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
