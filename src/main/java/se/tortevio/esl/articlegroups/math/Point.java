/*
 * Lombok generates accessors, equals and hashCode from x and y, which ConvexHull's distinct relies
 * on. toVector converts the point to doubles.
 */
package se.tortevio.esl.articlegroups.math;

import org.jscience.mathematics.vector.Float64Vector;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A point on the integer grid that label positions are scaled to.
 */
@Data
@AllArgsConstructor
public class Point {
    private long x;
    private long y;

    public Float64Vector toVector() {
        return Float64Vector.valueOf(x, y);
    }
}
