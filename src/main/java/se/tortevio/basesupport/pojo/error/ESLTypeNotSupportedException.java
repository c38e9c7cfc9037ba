/*
 * Unchecked through PricerRuntimeException, so it needs no declaration; it carries only a message,
 * with no cause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Thrown when an ESL type is not in the ESL configuration.
 */
public class ESLTypeNotSupportedException extends PricerRuntimeException {

  private static final long serialVersionUID = 1L;

  public ESLTypeNotSupportedException(String message) {
    super(message);
  }

}
