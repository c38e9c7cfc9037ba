/*
 * Unchecked through PricerRuntimeException, so it needs no declaration; it carries only a message.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Thrown when an ESL view id is not in the ESL configuration.
 */
public class ViewDoesNotExistExcpetion extends PricerRuntimeException {

  private static final long serialVersionUID = 1L;

  public ViewDoesNotExistExcpetion(String message) {
    super(message);
  }

}
