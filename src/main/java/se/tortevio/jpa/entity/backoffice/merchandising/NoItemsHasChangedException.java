/*
 * Checked exception, so callers must catch or declare it; it carries only a message.
 */
package se.tortevio.jpa.entity.backoffice.merchandising;

/**
 * Thrown when a list of changed shelf talkers is asked for while no item has changed.
 */
public class NoItemsHasChangedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoItemsHasChangedException(String message) {
        super(message);
    }
}
