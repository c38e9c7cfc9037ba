/*
 * BSException subtype with only a no-argument constructor, so it takes no message or cause.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.exceptions.BSException;

public class InvalidValueInStartupFileException extends BSException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for InvalidValueInStartupFileException
	 */
	public InvalidValueInStartupFileException() {
		super();
	}

}
