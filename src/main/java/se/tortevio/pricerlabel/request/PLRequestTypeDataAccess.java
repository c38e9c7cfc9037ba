package se.tortevio.pricerlabel.request;

/**
 * Common access for Data content
 */
public interface PLRequestTypeDataAccess<T> {
    /**
     * Returns the command-specific content as T.
     */
    T getValue();
}
