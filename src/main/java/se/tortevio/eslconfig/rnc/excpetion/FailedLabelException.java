/*
 * Unchecked exception that carries the field data already produced once the field generator throws
 * it again.
 */
package se.tortevio.eslconfig.rnc.excpetion;

import se.tortevio.eslconfig.configpojo.ESLFieldData;

/**
 * Thrown by a rule or conversion to fail the label; the field generator throws it again at the
 * end with the data it generated.
 */
public class FailedLabelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the field data is not serialized and reads null after deserialization.
	 */
	private final transient ESLFieldData fieldData;

	public FailedLabelException(String message) {
		super(message);
		this.fieldData = null;
	}

	/**
	 * Keeps the first exception's message and the exception itself as the cause.
	 */
	public FailedLabelException(FailedLabelException cause, ESLFieldData fieldData) {
		super(cause.getMessage(), cause);
		this.fieldData = fieldData;
	}

	public ESLFieldData getFieldData() {
		return fieldData;
	}
}
