/*
 * Lists the license features, each with fixed dependency and expiry answers, and looks up features
 * by name without throwing.
 */
package se.tortevio.license;

import java.util.Collections;
import java.util.Map;

/**
 * The features a license key can grant. The value of a feature is a count or a limit, and a
 * feature is available when its value is above 0.
 */
public enum LicenseFeature {
	FEATURE_BASE_STATIONS,
	FEATURE_PARTNER_API_4_7,
	FEATURE_PARTNER_API_5_0,
	FEATURE_EXTENDED_FUNCTIONALITY,
	FEATURE_DEVELOPER_FUNCTIONALITY,
	FEATURE_ATTENTION_GRABBER,
	FEATURE_TASK_MANAGEMENT,
	FEATURE_CLICK_AND_COLLECT,
	FEATURE_SMART_POSTER,
	/** Label updates per hour. */
	HIDDEN_FEATURE_UPDATE_SPEED,
	HIDDEN_FEATURE_API_SMART_FLASH,
	HIDDEN_FEATURE_API_LINK,
	HIDDEN_FEATURE_CLOUD_ITEMS,
	HIDDEN_FEATURE_GEO_MAP_CLOUD;

	/**
	 * The features granted together with this one, with their values. No feature declares any.
	 */
	public Map<LicenseFeature, Long> getFeatureDependencies() {
		// Collections.emptyMap is immutable, so callers must not add to the result.
		return Collections.emptyMap();
	}

	/** Every feature ends with the expiry date of the license that grants it. */
	public boolean isWillExpire() {
		return true;
	}

	/**
	 * False for a null or unknown name; see resolve.
	 */
	public static boolean isMember(String name) {
		return resolve(name) != null;
	}

	/** The feature with the given name, or null if there is none. */
	public static LicenseFeature resolve(String name) {
		// Linear, case-sensitive scan of all constants; unlike valueOf, which throws on a null or
		// unknown name, equals just fails and the method returns null.
		for (LicenseFeature feature : values()) {
			if (feature.name().equals(name)) {
				return feature;
			}
		}
		return null;
	}
}
