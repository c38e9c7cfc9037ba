/*
 * Lombok data holder for one license's ids, dates, hashes and feature values.
 */
package se.tortevio.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The content of a decrypted license. The feature map is read by LicenseFeatureDeserializer;
 * licenseEntityId is the id of the stored row and is set locally.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseKey {
	private String version;
	private long licenseId;
	private Long licenseEntityId;
	private String createdBy;
	private String licensee;
	private String storeId;
	private byte[] storeHash;
	private String chainId;
	private byte[] chainHash;
	private Date creationDate;
	private Date expiryDate;
	/**
	 * Starts empty so addFeature works after the no-args constructor; the all-args constructor
	 * replaces it with whatever map it is given.
	 */
	private Map<LicenseFeature, Long> licenseFeatures = new HashMap<>();

	/**
	 * Putting a feature twice keeps only the last value.
	 */
	public void addFeature(LicenseFeature feature, Long value) {
		licenseFeatures.put(feature, value);
	}
}
