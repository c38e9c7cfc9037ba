/*
 * Unchecked exception that carries a ResultCode. The two-argument constructor sets it to
 * ERROR_SYNTAX_ERROR, while the three-argument one lets the caller choose another code.
 */
package se.tortevio.esl.backoffice.exception;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * A back-office command whose data cannot be read. The result code tells callbacks why.
 */
public class SyntaxErrorException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ResultCode resultCode;

	public SyntaxErrorException(String message, Throwable cause) {
		this(message, ResultCode.ERROR_SYNTAX_ERROR, cause);
	}

	public SyntaxErrorException(String message, ResultCode resultCode, Throwable cause) {
		super(message, cause);
		this.resultCode = resultCode;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}
}
