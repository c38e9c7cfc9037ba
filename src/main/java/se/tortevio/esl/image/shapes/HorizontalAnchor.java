/*
 * Declares three horizontal text alignments; the enum carries no data or logic beyond its
 * constants.
 */
package se.tortevio.esl.image.shapes;

/** Where text sits across its box. */
public enum HorizontalAnchor {
	LEFT, CENTER, RIGHT
}
