/*
 * A Shape made of a list of corner positions. Lombok's equals and hashCode also include the floor
 * held by Shape.
 */
package se.tortevio.commons.shapes;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A closed polygon given by its corners, in order.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class Polygon extends Shape {

    private List<Position> corners;

    public Polygon(List<Position> corners, int floor) {
        super(floor);
        this.corners = corners;
    }
}
