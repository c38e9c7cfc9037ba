/*
 * Checked exception whose message records the width and height of both images that differ in size.
 */
package se.tortevio.layout.imaging.exception;

public class SizeDifferenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public SizeDifferenceException(int origWidth, int origHeight, int newWidth, int newHeight) {
		super("SizeDifferenceException: Image1(" + origWidth + "," + origHeight + ") Image2(" + newWidth + "," + newHeight + ")");
	}

}
