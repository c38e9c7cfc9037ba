/*
 * Groups license key statistics into active, inactive and invalid sets. Each entry holds one key's
 * identifiers, store and chain values with their hashes, dates and a count per license feature.
 * Lombok generates the accessors, equals, hashCode and constructors.
 */
package se.tortevio.statistics.data;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.license.LicenseFeature;

@NoArgsConstructor
@Data
public class StatisticsLicenses {

	Set<LicenseKeyStatistics> active;
	Set<LicenseKeyStatistics> inactive;
	Set<LicenseKeyStatistics> invalid;

	@AllArgsConstructor
	@Data
	public static class LicenseKeyStatistics {
		private long id;
		private long licenseEntityId;
		private String createdBy;
		private String licensee;
		private String storeId;
		private byte[] storeHash;
		private String chainId;
		private byte[] chainHash;
		private Date creationDate;
		private Date expiryDate;
		/**
		 * The Long value for each feature is kept exactly as passed to the all-arguments
		 * constructor.
		 */
		private Map<LicenseFeature, Long> licenseFeatures;
	}

}
