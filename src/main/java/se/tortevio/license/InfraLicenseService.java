/*
 * Joins the license-changed and base station add/remove callbacks in one service, with an init
 * step.
 */
package se.tortevio.license;

import se.tortevio.infrastructure.InfrastructureServiceInternal.BasestationAddRemoveCallback;

/** Disables the base stations beyond the licensed number. */
public interface InfraLicenseService extends LicenseChangedCallback, BasestationAddRemoveCallback {
	void init();
}
