/*
 * Checked exception, so callers must catch or declare it; the two-argument form keeps the database
 * failure as its cause.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * Thrown when a database operation on subcells or transceivers fails.
 */
public class DatabaseProblemException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseProblemException(String message) {
    super(message);
  }

  public DatabaseProblemException(String message, Throwable cause) {
    super(message, cause);
  }

}
