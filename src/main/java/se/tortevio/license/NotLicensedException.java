/*
 * Unchecked exception naming the feature a call needed; the message is built from the feature
 * name.
 */
package se.tortevio.license;

public class NotLicensedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final LicenseFeature feature;

	public NotLicensedException(LicenseFeature feature) {
		super("License feature " + feature.name() + " is not available");
		this.feature = feature;
	}

	public LicenseFeature getFeature() {
		return feature;
	}
}
