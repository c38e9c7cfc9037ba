/*
 * Checked exception; because the message is a text key, callers look up the text rather than
 * showing the message directly.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * Thrown when item properties cannot be saved; the message is the key of the text to show.
 */
public class ItemPropertyNotSavedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ItemPropertyNotSavedException(String message) {
    super(message);
  }

}
