/*
 * Unchecked through PricerRuntimeException, so it needs no declaration; it carries only a message,
 * with no cause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Thrown when the ESL configuration or a device file cannot be loaded.
 */
public class ConfigurationLoadException extends PricerRuntimeException {

  private static final long serialVersionUID = 1L;

  public ConfigurationLoadException(String message) {
    super(message);
  }

}
