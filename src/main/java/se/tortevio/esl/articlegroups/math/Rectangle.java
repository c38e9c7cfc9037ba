/*
 * Package-private holder with no methods. extent holds half-lengths, so the full sides are twice
 * as long. area is stored, not derived.
 */
package se.tortevio.esl.articlegroups.math;

import org.jscience.mathematics.vector.Float64Vector;

/**
 * An oriented rectangle: its center, two unit axes and the half-length along each axis.
 */
class Rectangle {
    Float64Vector center;
    Float64Vector[] axis = new Float64Vector[2];
    double[] extent = new double[2];
    double area;
}
