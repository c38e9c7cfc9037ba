/*
 * DrawShapeBarcode uses this to place its bars, with LEFT as its default.
 */
package se.tortevio.esl.image.shapes;

/** Where a barcode narrower than its box sits across the box. */
public enum BarcodeAlignment {
	LEFT, CENTER, RIGHT
}
