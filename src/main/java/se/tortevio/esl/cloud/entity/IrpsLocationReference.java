/*
 * Bound from JSON through its annotated constructor, which maps location and timestamp by property
 * name.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A label position and the time it was set. */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"location", "timestamp"})))
public class IrpsLocationReference {
    private IrpsLocation location;
    private long timestamp;
}
