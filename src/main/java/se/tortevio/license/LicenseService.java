/*
 * Public license API: lists features and keys by state, checks features, adds and removes
 * licenses, and reports add outcomes as LicenseAddResponse.
 */
package se.tortevio.license;

import java.util.Set;

public interface LicenseService {
	Set<LicenseFeatureInfo> getLicenseFeatures();

	Set<LicenseKey> getAllActiveLicenseKeys();

	Set<LicenseKey> getAllNonActiveLicenseKeys();

	Set<LicenseKey> getAllInvalidLicenseKeys();

	boolean hasFeature(LicenseFeature feature);

	long getFeatureValue(LicenseFeature feature);

	void removeLicense(Long licenseEntityId);

	void removeAllLicenses();

	LicenseAddResponse addLicense(String license);
}
