/*
 * Serializable pair of a feature and its value; Lombok adds accessors, equals and hashCode, so
 * instances can sit in a Set.
 */
package se.tortevio.license;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One feature and its current value. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseFeatureInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private LicenseFeature feature;
	private long value;
}
