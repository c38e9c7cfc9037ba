/*
 * Keeps an in-memory view of the stored licenses and answers feature queries from it. build()
 * decrypts every stored license entity, sorts each into the active, expired or invalid set, and
 * folds their feature values into a per-feature maximum. The result replaces the volatile cache in
 * a single assignment. Every mutating call (add, remove, and the nightly rebuild) rebuilds the
 * cache and then notifies the registered callbacks, while the read methods only consult the
 * current cache.
 */
package se.tortevio.license;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.jpa.entity.LicenseEntity;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.LicenseRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("LicenseService")
public class LicenseServiceImpl implements LicenseServiceInternal, EslLicenseService, GeneratesDiagnosticsInfo {
	private static final Logger log = LogManager.getLogger(LicenseServiceImpl.class);
	/**
	 * Negative ids mark synthetic keys: this one is the generated fallback license, and
	 * checkForValidLicense treats a lone active key with a negative id as unlicensed.
	 */
	private static final int DEFAULT_LICENSE_ID = -17;
	/**
	 * Given to placeholder keys for entities that fail to decrypt or lack a version, so they can
	 * still be listed as invalid.
	 */
	private static final int INVALID_LICENSE_ID = -18;
	private static final String INVALID_LICENSE_VERSION = "-1";
	private static final String DEFAULT_LICENSE_VERSION = "0";
	private LicenseRepository repo;
	private SystemParameterInternal params;
	private ServerAlertServiceInternal serverAlertService;

	/**
	 * Snapshot produced by one build() call; its collections are filled during the build and are
	 * not modified after it is published.
	 */
	@Data
	private static class LicenseCache {
		private Set<LicenseKey> allActiveLicenses = new HashSet<>();
		private Set<LicenseKey> allNonActiveLicenses = new HashSet<>();
		private Set<LicenseKey> allInvalidLicenses = new HashSet<>();
		/**
		 * Highest value granted per feature, merged from the active keys and from the non-expiring
		 * features of expired keys.
		 */
		private Map<LicenseFeature, Long> valueCache = new HashMap<>();
	}

	/**
	 * Whole-object replacement lets readers see either the old or the new snapshot rather than a
	 * half-built one.
	 */
	private volatile LicenseCache cache = new LicenseCache();
	/**
	 * Registered callbacks; iteration must hold the list's own lock, which notifyListeners does.
	 */
	private final List<LicenseChangedCallback> notify = Collections.synchronizedList(new ArrayList<>());

	@Autowired
	public LicenseServiceImpl(LicenseRepository repo, SystemParameterInternal params,
			ServerAlertServiceInternal serverAlertService) {
		super();
		this.repo = repo;
		this.params = params;
		this.serverAlertService = serverAlertService;
		// The cache must be built before the check below, because the check reads the active set.
		init();
		checkForValidLicense();
	}

	@Override
	public void checkForValidLicense() {
		ServerAlert alert = new ServerAlert(AlertSeverity.ERROR, AlertName.License, false,
				"alert.license.unlicensed");
		// True only when the sole active key is a synthetic one, which in practice is the default
		// license added when nothing else is stored; any real key, even alongside it, clears the
		// alert.
		if ((cache.getAllActiveLicenses().size()) == 1 && (cache.getAllActiveLicenses().iterator().next()
				.getLicenseId() < 0)) {
			serverAlertService.addOrRemoveAlert(alert);
		} else {
			serverAlertService.removeAlert(alert);
		}
	}

	/**
	 * Leaves repo, params and the alert service null, so init() or the check would fail until they
	 * are set.
	 */
	LicenseServiceImpl() {
	}

	void init() {
		cache = build();
	}

	private void notifyListeners() {
		// Synchronizing on the synchronized list is required to iterate it without a concurrent
		// add interfering.
		synchronized (notify) {
			notify.forEach(n -> n.licenseChanged());
		}
	}

	@Override
	public void addListener(LicenseChangedCallback cb) {
		notify.add(cb);
	}

	/**
	 * Among active keys that carry a chain hash, returns the one expiring last, or null if none
	 * has one.
	 */
	@Override
	public LicenseKey getChainLicense() {
		LicenseKey ret = null;
		for (LicenseKey key : getAllActiveLicenseKeys()) {
			byte[] chainHash = key.getChainHash();
			if (chainHash != null) {
				if (ret == null) {
					ret = key;
				} else if (key.getExpiryDate().after(ret.getExpiryDate())) {
					ret = key;
				}
			}
		}
		return ret;
	}

	/**
	 * Recursively merges a feature map and all transitive dependencies into dependencies, keeping
	 * the larger value per feature; e.g. A=3 depending on B=1 yields A=3, B=1, and a later direct
	 * B=5 raises B to 5.
	 */
	private void addFeatureDependencies(Map<LicenseFeature, Long> features, Map<LicenseFeature, Long> dependencies) {
		features.forEach((feature, value) -> {
			Long oldValue = dependencies.get(feature);
			if (oldValue == null || oldValue < value) {
				dependencies.put(feature, value);
			}
			// Recursion runs even when the value was not raised, so every dependency is always
			// visited.
			addFeatureDependencies(feature.getFeatureDependencies(), dependencies);
		});
	}

	/**
	 * Replaces the key's feature map with the expanded one, so later code sees implied features
	 * directly.
	 */
	private void addFeatureDependencies(LicenseKey key) {
		Map<LicenseFeature, Long> dependencies = new HashMap<>();
		addFeatureDependencies(key.getLicenseFeatures(), dependencies);
		key.setLicenseFeatures(dependencies);
	}

	private LicenseCache build() {
		LicenseCache result = new LicenseCache();
		String storeId = params.getString(SystemParameters.STORE_UUID);
		String chainId = params.getString(SystemParameters.CHAIN_UUID);

		Iterable<LicenseEntity> dbLicences = repo.findAll();
		StreamSupport.stream(dbLicences.spliterator(), false).forEach(lic -> {
			LicenseKey key = new LicenseCryptoUtils().decrypt(lic);
			// Undecryptable or versionless entities are recorded as invalid placeholders keyed by
			// the entity id.
			if (key == null || key.getVersion() == null) {
				result.getAllInvalidLicenses().add(new LicenseKey(INVALID_LICENSE_VERSION, INVALID_LICENSE_ID,
						lic.getId(), null, null, null, null, null, null, null, null, null));
				log.warn("L80213 : License with id: {} is not valid. Continuing with next.", lic.getId());
			} else {
				addFeatureDependencies(key);
				key.setLicenseEntityId(lic.getId());
				// A key with neither id is only logged and lands in none of the three sets.
				if (key.getChainId() == null && key.getStoreId() == null) {
					log.warn("L44404 : License with id: {} without store id and chain id. Continuing with next.",
							key.getLicenseId());
				} else if (key.getStoreId() != null && !key.getStoreId().equals(storeId)) {
					result.getAllInvalidLicenses().add(key);
					log.warn("L67481 : License with id: {} not for this store. Continuing with next.",
							key.getLicenseId());
				} else if (key.getChainId() != null && !key.getChainId().equals(chainId)) {
					result.getAllInvalidLicenses().add(key);
					log.warn("L44405 : License with id: {} not for this chain. Continuing with next.",
							key.getLicenseId());
				} else if (key.getExpiryDate().getTime() < System.currentTimeMillis()) {
					result.getAllNonActiveLicenses().add(key);
					log.warn("L67482 : License with id: {} has expired. Continuing with next.", key.getLicenseId());
				} else {
					result.getAllActiveLicenses().add(key);
				}
			}
		});

		// Invalid keys do not count: the default license is added only when there is nothing
		// active or expired.
		if (result.getAllActiveLicenses().isEmpty() && result.getAllNonActiveLicenses().isEmpty()) {
			result.getAllActiveLicenses().add(createDefaultLicense());
		}

		// Per-feature maximum across active keys; e.g. two keys granting 2 and 5 of a feature give
		// 5.
		result.getAllActiveLicenses().forEach(le -> {
			le.getLicenseFeatures().entrySet().forEach(f -> {
				Long oldValue = result.getValueCache().get(f.getKey());
				if (oldValue == null || oldValue < f.getValue()) {
					result.getValueCache().put(f.getKey(), f.getValue());
				}
			});
		});

		ServerAlert expiredFeatureAlert = new ServerAlert(AlertSeverity.WARNING, AlertName.License, true,
				"alert.message.license.expired.feature.used");
		// Cleared first, so the warning remains only if the loop below re-adds it for this build.
		serverAlertService.removeAlert(expiredFeatureAlert);

		result.getAllNonActiveLicenses().forEach(le -> {
			le.getLicenseFeatures().forEach((feature, value) -> {
				Long oldValue = result.getValueCache().get(feature);
				// Expired keys still supply features that do not expire, but only where they beat
				// the active value, and each such use raises the warning.
				if (!feature.isWillExpire() && (oldValue == null || oldValue < value)) {
					result.getValueCache().put(feature, value);
					serverAlertService.addOnlyAlert(expiredFeatureAlert);
					log.info("L44695 : Expired feature in use: {}", feature);
				}
			});
		});

		result.getValueCache().forEach((f, v) -> log.info("L44497 : Feature: {}, Value: {}", f, v));

		return result;
	}

	@Override
	@Scheduled(cron = "0 7 0 * * ?")
	public void rebuildLicense() {
		cache = build();
		notifyListeners();
	}

	@Override
	public Set<LicenseFeatureInfo> getLicenseFeatures() {
		Set<LicenseFeatureInfo> result = new HashSet<>();
		cache.getValueCache().forEach((feature, value) -> {
			result.add(new LicenseFeatureInfo(feature, value));
		});
		return result;
	}

	@Override
	public Set<LicenseKey> getAllActiveLicenseKeys() {
		// Copies into an immutable set so callers cannot alter the cached set.
		return new ImmutableSet.Builder<LicenseKey>().addAll(cache.getAllActiveLicenses()).build();
	}

	@Override
	public Set<LicenseKey> getAllNonActiveLicenseKeys() {
		return new ImmutableSet.Builder<LicenseKey>().addAll(cache.getAllNonActiveLicenses()).build();
	}

	@Override
	public Set<LicenseKey> getAllInvalidLicenseKeys() {
		return new ImmutableSet.Builder<LicenseKey>().addAll(cache.getAllInvalidLicenses()).build();
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		// Missing features read as 0 and therefore count as absent.
		return getFeatureValue(feature) > 0;
	}

	@Override
	public long getFeatureValue(LicenseFeature feature) {
		Long value = cache.getValueCache().get(feature);
		return value == null ? 0L : value.longValue();
	}

	@Override
	@Transactional(readOnly = false)
	public void removeLicense(Long licenseEntityId) {
		// Each removal is followed by a full rebuild, so the default license can reappear once the
		// last key is gone.
		repo.delete(licenseEntityId);
		cache = build();
		notifyListeners();
	}

	@Override
	@Transactional(readOnly = false)
	public void removeAllLicenses() {
		repo.deleteAll();
		cache = build();
		notifyListeners();
	}

	@Override
	@Transactional(readOnly = false)
	public LicenseAddResponse addLicense(String license) {
		// The key is validated before saving, so an entity that fails any check below is never
		// stored.
		if (license == null) {
			return LicenseAddResponse.INVALID_LICENSE;
		}

		LicenseEntity le = new LicenseEntity(license, new Date());

		// check whether we can decrypt the license and whether it is valid
		LicenseKey key = new LicenseCryptoUtils().decrypt(le);
		if (key == null) {
			return LicenseAddResponse.DECRYPTION_ERROR;
		} else if (key.getChainId() == null && key.getStoreId() == null) {
			return LicenseAddResponse.INVALID_LICENSE;
		} else if (key.getStoreId() != null
				&& !key.getStoreId().equalsIgnoreCase(params.getString(SystemParameters.STORE_UUID))) {
			return LicenseAddResponse.STORE_ID_DOES_NOT_MATCH;
		} else if (key.getChainId() != null
				&& !key.getChainId().equalsIgnoreCase(params.getString(SystemParameters.CHAIN_UUID))) {
			return LicenseAddResponse.CHAIN_ID_DOES_NOT_MATCH;
		}

		// valid license and allowed to write to it
		repo.save(le);
		cache = build();
		notifyListeners();
		return LicenseAddResponse.SUCCESS;
	}

	/**
	 * Builds the fallback key granting a basic feature set to an unlicensed server.
	 */
	private LicenseKey createDefaultLicense() {
		LicenseKey result = new LicenseKey();
		result.setVersion(DEFAULT_LICENSE_VERSION);
		result.setLicenseId(DEFAULT_LICENSE_ID);
		result.setLicenseEntityId((long) DEFAULT_LICENSE_ID);
		result.setCreatedBy("Acme Corp Server Auto License");
		result.setLicensee("Unlicensed Server Software");
		result.setStoreId(params.getString(SystemParameters.STORE_UUID));
		result.setStoreHash(new byte[0]);
		Date creationDate = new Date();
		result.setCreationDate(creationDate);
		result.setExpiryDate(new Date(2046009600000L));
		for (LicenseFeature f : LicenseFeature.values()) {
			// Features that the extended-functionality feature depends on are left out, as are the
			// four named below; the update-speed feature gets 50 and every other feature gets 1.
			if (!LicenseFeature.FEATURE_EXTENDED_FUNCTIONALITY.getFeatureDependencies().keySet().contains(f)) {
				switch (f) {
				case FEATURE_EXTENDED_FUNCTIONALITY:
				case FEATURE_DEVELOPER_FUNCTIONALITY:
				case FEATURE_PARTNER_API_4_7:
				case FEATURE_PARTNER_API_5_0:
					// do nothing
					break;
				case HIDDEN_FEATURE_UPDATE_SPEED:
					result.addFeature(f, 50L);
					break;
				default:
					result.addFeature(f, 1L);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reports the merged feature values from the current cache.
	 */
	@Override
	public void addDiagnosticsInfo(DiagnosticsInfo info) {
		info.addLicenseInfo(getLicenseFeatures());
	}
}
