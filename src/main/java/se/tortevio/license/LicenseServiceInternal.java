/*
 * Adds server-side license operations: validity check, listeners, chain license lookup and
 * rebuild.
 */
package se.tortevio.license;

public interface LicenseServiceInternal extends LicenseService {
	void checkForValidLicense();

	void addListener(LicenseChangedCallback cb);

	LicenseKey getChainLicense();

	void rebuildLicense();
}
