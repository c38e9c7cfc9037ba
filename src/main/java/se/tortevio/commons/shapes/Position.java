/*
 * A Lombok value of two double coordinates and an int floor. equals compares all three.
 */
package se.tortevio.commons.shapes;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point on one floor of the store map, stored as JSON (see ConversionUtil).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Position {

    private double x;
    private double y;
    private int floor;
}
