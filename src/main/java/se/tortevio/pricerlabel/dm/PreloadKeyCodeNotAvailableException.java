/*
 * Checked exception raised when PreloadKeyCodes cannot assign any free preload key code.
 */
package se.tortevio.pricerlabel.dm;

public class PreloadKeyCodeNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public PreloadKeyCodeNotAvailableException(String message) {
		super(message);
	}

}
