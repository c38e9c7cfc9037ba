/*
 * Answers whether the license includes a given feature.
 */
package se.tortevio.esllicense;

import se.tortevio.license.LicenseFeature;

public interface EslLicenseService {
	boolean hasFeature(LicenseFeature feature);
}
