/*
 * Base of the unchecked errors in this package; subclasses give meaning through their type and
 * pass the message, and the cause where there is one, up to RuntimeException.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked exception for internal errors that callers are not expected to handle.
 */
public class PricerRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PricerRuntimeException(String message) {
    super(message);
  }

  public PricerRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
