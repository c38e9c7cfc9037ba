/*
 * A checked exception that carries a GenerationErrorType, so callers can tell the three failures
 * apart; AlphanumField throws all three.
 */
package se.tortevio.pricerlabel.exception;

/**
 * Thrown when a value can not be shown on the segments of a field.
 */
public class SegmentDataGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum GenerationErrorType {
		DataTooLong, UnknownCharacter, UnknownFont
	}

	private final GenerationErrorType type;

	public SegmentDataGenerationException(GenerationErrorType type, String message) {
		super(message);
		this.type = type;
	}

	public GenerationErrorType getType() {
		return type;
	}
}
