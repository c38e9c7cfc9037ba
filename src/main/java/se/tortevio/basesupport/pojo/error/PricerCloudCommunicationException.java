/*
 * Unchecked cloud communication error that also records an HTTP status, which callers can read
 * through getStatus.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Thrown when the communication with the cloud server fails. The status is the HTTP status of the
 * failed call, or -1 when there was no HTTP answer.
 */
public class PricerCloudCommunicationException extends PricerRuntimeException {

  private static final long serialVersionUID = 1L;

  private final int status;

  public PricerCloudCommunicationException(String message) {
    this(message, -1);
  }

  public PricerCloudCommunicationException(String message, int status) {
    super(message);
    this.status = status;
  }

  public PricerCloudCommunicationException(String message, Throwable cause) {
    super(message, cause);
    // With a cause, status is -1, as it is with the message-only form; only the two-argument
    // message form sets a real status.
    this.status = -1;
  }

  public int getStatus() {
    return status;
  }

}
