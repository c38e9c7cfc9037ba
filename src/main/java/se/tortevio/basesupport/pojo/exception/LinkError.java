/*
 * Checked exception whose ResultCode, fixed at construction, tells callers why the link or unlink
 * failed.
 */
package se.tortevio.basesupport.pojo.exception;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * Thrown when a link or unlink fails; carries the result code of the failure.
 */
public class LinkError extends Exception {

  private static final long serialVersionUID = 1L;

  private final ResultCode errorCause;

  public LinkError(String message, ResultCode errorCause) {
    super(message);
    this.errorCause = errorCause;
  }

  public ResultCode getErrorCause() {
    return errorCause;
  }

}
