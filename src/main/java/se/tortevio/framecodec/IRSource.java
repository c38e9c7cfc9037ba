package se.tortevio.framecodec;

/**
 * Common interface for classes representing data retrieved from IR messages.
 *
 */

public interface IRSource<T> {

    /**
     * Utils.getImage compares this value before casting a source to its concrete class.
     */
    public T getCommand();

}
