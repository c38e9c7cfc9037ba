/*
 * Maps each supported symbology to the ZXing format used to encode it; Code128 is the only one
 * defined.
 */
package se.tortevio.esl.image.shapes;

import com.google.zxing.BarcodeFormat;

/** The symbologies a barcode shape can draw. */
public enum BarcodeType {
	Code128(BarcodeFormat.CODE_128);

	private final BarcodeFormat format;

	BarcodeType(BarcodeFormat format) {
		this.format = format;
	}

	public BarcodeFormat getFormat() {
		return format;
	}
}
