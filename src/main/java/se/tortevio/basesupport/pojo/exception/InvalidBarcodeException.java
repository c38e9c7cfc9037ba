/*
 * Checked exception with only a message, so callers that parse barcodes must handle it.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * Thrown when a string is not a valid ESL barcode.
 */
public class InvalidBarcodeException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidBarcodeException(String message) {
    super(message);
  }

}
