/*
 * Listener called on license change; LicenseServiceInternal.addListener registers it.
 */
package se.tortevio.license;

public interface LicenseChangedCallback {
	void licenseChanged();
}
