/*
 * Computes the convex hull of grid points. Points are deduplicated and sorted by x then y, then a
 * lower chain and an upper chain are built with cross-product turn tests and joined. Fewer than
 * three distinct points come back sorted and otherwise unchanged.
 */
package se.tortevio.esl.articlegroups.math;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Convex hull by the monotone chain method. The hull runs counterclockwise, without repeated or
 * collinear points; a single distinct point gives a hull of that point.
 */
@Component
public class ConvexHull {

    public List<Point> calculateHull(List<Point> points) {
        // distinct uses Point's Lombok equals, so points with equal coordinates collapse to one
        // before sorting.
        List<Point> sorted = points.stream().distinct()
                .sorted(Comparator.comparingLong(Point::getX).thenComparingLong(Point::getY))
                .collect(Collectors.toList());
        if (sorted.size() < 3) {
            return sorted;
        }

        List<Point> hull = new ArrayList<>();
        // Lower hull, left to right.
        for (Point p : sorted) {
            // A straight or clockwise turn (cross <= 0) pops the middle point, which also drops
            // collinear points. For example, (0,0),(1,0),(2,0) leaves only (0,0) and (2,0).
            while (hull.size() >= 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        // Upper hull, right to left.
        int lowerSize = hull.size() + 1;
        // Starts at size-2 because the last sorted point already ends the lower chain.
        for (int i = sorted.size() - 2; i >= 0; i--) {
            Point p = sorted.get(i);
            while (hull.size() >= lowerSize && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        // The last point is the first one again.
        hull.remove(hull.size() - 1);
        return hull;
    }

    /** Positive when o, a, b turn counterclockwise. */
    private static double cross(Point o, Point a, Point b) {
        // Casting makes each product a double, so large coordinate differences cannot overflow a
        // long multiplication. For example, o=(0,0), a=(1,0), b=(0,1) gives 1*1-0*0=1, a left
        // turn.
        return (double) (a.getX() - o.getX()) * (b.getY() - o.getY())
                - (double) (a.getY() - o.getY()) * (b.getX() - o.getX());
    }
}
