/*
 * A single-value type bound from JSON through its annotated constructor, so the url property of
 * the cloud's answer maps onto it.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

/** What the cloud answers to an uploaded IR position request: where to fetch the result. */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"url"})))
public class IrpsRequestToken {
    private String url;
}
