/*
 * A location value bound from JSON through its annotated constructor, which maps x, y, z and floor
 * by property name.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A position in the store map: x, y, height above the floor, and floor. */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"x", "y", "z", "floor"})))
public class IrpsLocation {
    private double x;
    private double y;
    private double z;
    private int floor;
}
