/*
 * Checked exception, so callers must catch or declare it; the two-argument form keeps the
 * underlying failure as its cause.
 */
package se.tortevio.basesupport.misc;

/**
 * Thrown when a subsystem cannot be set up; the server does not start without it.
 */
public class InitializationException extends Exception {

  private static final long serialVersionUID = 1L;

  public InitializationException(String message) {
    super(message);
  }

  public InitializationException(String message, Throwable cause) {
    super(message, cause);
  }

}
