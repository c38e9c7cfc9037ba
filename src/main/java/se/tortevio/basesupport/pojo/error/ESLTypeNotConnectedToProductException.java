/*
 * Unchecked through PricerRuntimeException, so it needs no declaration; it carries only a message,
 * with no cause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Thrown when an ESL type belongs to no ESL product.
 */
public class ESLTypeNotConnectedToProductException extends PricerRuntimeException {

  private static final long serialVersionUID = 1L;

  public ESLTypeNotConnectedToProductException(String message) {
    super(message);
  }

}
