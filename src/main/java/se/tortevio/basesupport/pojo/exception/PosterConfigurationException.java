/*
 * Checked exception with no message or cause, so its type alone signals the failure.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * Thrown when a command run on a poster over SSH fails.
 */
public class PosterConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  public PosterConfigurationException() {
  }

}
