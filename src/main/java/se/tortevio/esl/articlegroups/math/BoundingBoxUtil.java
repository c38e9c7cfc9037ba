/*
 * Computes a minimum-area oriented rectangle around a set of points and returns its four corners
 * as a polygon on the given floor. The points are first reduced to a convex hull by the injected
 * ConvexHull. Each hull edge in turn serves as one side of the rectangle: every hull point is
 * projected onto that edge's direction and its perpendicular, and the orientation with the
 * smallest area wins.
 */
package se.tortevio.esl.articlegroups.math;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jscience.mathematics.vector.Float64Vector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.commons.shapes.Polygon;
import se.tortevio.commons.shapes.Position;

@Service("BoundingBox")
public class BoundingBoxUtil {

    private static final Logger log = LogManager.getLogger(BoundingBoxUtil.class);

    @Autowired
    private ConvexHull convexHull;

    /**
     * Creates a n x n (default 1 x 1) position bounding box for given set of points.
     *
     * @param points      Points to generate bouding box from
     * @return new layout position
     */
    public Polygon createBoundingBox(List<Point> points, int floor) {

        // Lower bound for each half-extent, so every side of the result is at least two units
        // long; it is also the size of the fallback box.
        final double MIN_EXTENT = 1d;

        List<Point> hull = convexHull.calculateHull(points);

        //	Find the smallest area OBB of the convex polygon.
        Rectangle minRect = new Rectangle();
        // Starting box is axis-aligned at the first hull point with area MAX_VALUE, so the first
        // usable edge always replaces it; it survives only when every edge is shorter than 1E-8.
        minRect.center = hull.get(0).toVector();
        minRect.axis[0] = Float64Vector.valueOf(1d, 0d);
        minRect.axis[1] = Float64Vector.valueOf(0d, 1d);
        minRect.extent[0] = MIN_EXTENT;
        minRect.extent[1] = MIN_EXTENT;
        minRect.area = Double.MAX_VALUE;

        // previousIndex starts at the last point, so the first edge runs from the last hull point
        // back to the first and closes the loop.
        int previousIndex = hull.size() - 1;
        for (int index = 0; index < hull.size(); previousIndex = index++) {
            Float64Vector origin = hull.get(previousIndex).toVector();  // this point
            Float64Vector u0 = hull.get(index).toVector().minus(origin);  // u0 points from this point to next, but will be normalized.
            // Skips zero-length edges from repeated points, whose normalization would divide by
            // zero.
            if (u0.normValue() < 1E-8) {
                continue;
            }
            u0 = u0.times(u0.norm().inverse());
            Float64Vector u1 = Float64Vector.valueOf(-u0.getValue(1), u0.getValue(0));  // right angle to u0.
            double minX = Double.MAX_VALUE;
            double maxX = Double.MIN_VALUE;
            double maxY = Double.MIN_VALUE;

            //	Compute origin, extents, and area.
            for (Point p : hull) {
                Float64Vector d = p.toVector().minus(origin);
                double dotProduct = d.times(u0).doubleValue(); // TODO: Simplify instead?
                if (dotProduct < minX) {
                    minX = dotProduct;
                }
                if (dotProduct > maxX) {
                    maxX = dotProduct;
                }
                dotProduct = d.times(u1).doubleValue();
                if (dotProduct > maxY) {
                    maxY = dotProduct;
                }
            }
            // Example: the edge (0,0)->(4,0) on hull (0,0),(4,0),(4,2),(0,2) gives u0=(1,0) and
            // u1=(0,1), an x range of 0..4 and maxY 2, so area 8, center (2,1) and extents 2 and
            // 1.
            double area = (maxX - minX) * maxY;
            if (area < minRect.area) {
                minRect.center = origin.plus(u0.times((minX + maxX) / 2)).plus(u1.times(maxY / 2));
                minRect.axis[0] = u0;
                minRect.axis[1] = u1;
                // Candidates are compared on the unclamped area; only the stored extents are
                // raised to MIN_EXTENT.
                minRect.extent[0] = Math.max(MIN_EXTENT, (maxX - minX) / 2);
                minRect.extent[1] = Math.max(MIN_EXTENT, maxY / 2);
                minRect.area = area;
            }
        }

        //	Create the OBB corners.
        Float64Vector p1 = minRect.center.plus(minRect.axis[0].times(minRect.extent[0])).minus
                (minRect.axis[1].times(minRect.extent[1]));
        // Corners p1 to p4 take the signs (+,-), (+,+), (-,+), (-,-) along the two axes, so
        // consecutive corners share a side and the polygon does not cross itself.
        Float64Vector p2 = minRect.center.plus(minRect.axis[0].times(minRect.extent[0])).plus (
                minRect.axis[1].times(minRect.extent[1]));
        Float64Vector p3 = minRect.center.minus(minRect.axis[0].times(minRect.extent[0])).plus (
                minRect.axis[1].times(minRect.extent[1]));
        Float64Vector p4 = minRect.center.minus(minRect.axis[0].times(minRect.extent[0])).minus
                (minRect.axis[1].times(minRect.extent[1]));

        log.debug("L44791 : Bounding box: {},{},{},{}", p1, p2, p3, p4);

        // Each corner keeps its x and y and takes the floor as its third coordinate.
        List<Position> corners = Arrays.asList(p1, p2, p3, p4).stream()
                .map(e -> new Position(e.getValue(0), e.getValue(1), floor))
                .collect(Collectors.toList());

        return new Polygon(corners, floor);
    }

}
