/*
 * Abstract Lombok base holding only the floor, which subclasses pass up through the constructor.
 */
package se.tortevio.commons.shapes;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A shape on one floor of the store map, stored as JSON (see ConversionUtil).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class Shape {

    private int floor;
}
