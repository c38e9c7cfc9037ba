/*
 * Checked exception with only a message, so callers that read image data must handle it.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * Thrown when image data is in a format that cannot be read.
 */
public class UnsupportedImageTypeException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnsupportedImageTypeException(String message) {
    super(message);
  }

}
