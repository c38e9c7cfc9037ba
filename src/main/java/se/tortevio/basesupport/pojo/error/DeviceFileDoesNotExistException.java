/*
 * Unchecked through PricerRuntimeException, so it needs no declaration; it carries only a message
 * and never a cause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Thrown when the device file of an ESL type is asked for and there is none.
 */
public class DeviceFileDoesNotExistException extends PricerRuntimeException {

  private static final long serialVersionUID = 1L;

  public DeviceFileDoesNotExistException(String message) {
    super(message);
  }

}
