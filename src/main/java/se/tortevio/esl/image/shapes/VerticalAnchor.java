/*
 * Declares three vertical text alignments, with no data or logic beyond the constants.
 */
package se.tortevio.esl.image.shapes;

/** Where text sits down its box. */
public enum VerticalAnchor {
	TOP, CENTER, BOTTOM
}
