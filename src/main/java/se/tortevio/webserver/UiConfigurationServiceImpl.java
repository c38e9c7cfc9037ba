/*
 * Stores UI settings in a repository as one row per value and rebuilds them into multi-valued
 * objects on read. Reading groups rows by category and key, and the single-setting lookup falls
 * back to the enum constant itself when no rows exist. Saving replaces every row, while a JSON
 * import merges by key: unknown keys are inserted and all rows of known keys are replaced. The
 * item-id filter and zero-padding rules read a setting's values as alternating pairs, and the
 * truncation flag reads its first value.
 */
package se.tortevio.webserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.commons.web.UiConfigurationEnum;
import se.tortevio.jpa.repositories.UiConfigurationRepository;
import se.tortevio.r3_3.remote.web.RemoteUiConfig;

@Service("UiConfigurationService")
public class UiConfigurationServiceImpl implements UiConfigurationServiceInternal {

	private static final Logger log = LogManager.getLogger(UiConfigurationServiceImpl.class);

	private final UiConfigurationRepository repo;


	@Autowired
	public UiConfigurationServiceImpl (UiConfigurationRepository repo) {
		this.repo = repo;
	}


	@Override
	public List<UiConfiguration> getUiConfiguration() {

		// Rows come back sorted by ordinal, so the values appended below keep that order within
		// each group.
		Iterable<se.tortevio.jpa.entity.UiConfiguration> configuration = repo.findAll(new Sort("ordinal"));

		HashMap<String, RemoteUiConfig> remoteConfigMap = new HashMap<String, RemoteUiConfig>();
		for (se.tortevio.jpa.entity.UiConfiguration conf : configuration) {
			// Category name and key joined by "|" form the grouping key, so the same key under two
			// categories stays separate.
			final String key = conf.getCategory().name() + "|" + conf.getKey();
			RemoteUiConfig remoteConf = remoteConfigMap.get(key);
			if (remoteConf == null) {
				remoteConf = new RemoteUiConfig();
				remoteConf.setCategory(conf.getCategory());
				remoteConf.setKey(conf.getKey());
				// Arrays.asList is fixed-size, so it is copied into an ArrayList that later rows
				// for the same key can append to.
				remoteConf.setValue(new ArrayList<String>(Arrays.asList(conf.getValue())));
				remoteConfigMap.put(key, remoteConf);
			} else {
				ArrayList<String> values = remoteConf.getValue();
				values.add(conf.getValue());
				remoteConf.setValue(values);
			}
		}

		// HashMap gives no order between groups, only within each group's values.
		return new ArrayList<>(remoteConfigMap.values());
	}


	@Override
	@Transactional
	public void saveUiConfiguration(List<? extends UiConfiguration> updatedUiConfiguration) {
		// Every existing row is removed, so settings missing from the list are lost; under
		// @Transactional the delete and the inserts commit together.
		this.repo.deleteAll();

		for (UiConfiguration uc : updatedUiConfiguration) {
			Iterator<String> it = uc.getValue().iterator();
			// i counts each setting's values from 0, so values [a, b] become rows built with a, 0
			// and b, 1.
			int i = 0;
			while (it.hasNext()) {
				String value = it.next();
				repo.save(new se.tortevio.jpa.entity.UiConfiguration(uc, value, i));
				i++;
			}
		}
	}

	@Override
	public UiConfiguration getUiConfiguration(UiConfigurationEnum uiConfiguration) {
		List<se.tortevio.jpa.entity.UiConfiguration> dbConf = repo.findByKeyAndCategory(uiConfiguration.getKey(), uiConfiguration.getCategory().name());
		// With no stored rows the enum constant serves as the built-in default.
		if(dbConf.isEmpty()) {
			return uiConfiguration;
		}
		RemoteUiConfig conf = new RemoteUiConfig();
		conf.setCategory(uiConfiguration.getCategory());
		conf.setKey(uiConfiguration.getKey());
		conf.setValue(new ArrayList<String>(dbConf.stream().map(c -> c.getValue()).collect(Collectors.toList())));
		return conf;
	}

	@Override
	@Transactional
	public void importFromInputStream(InputStream is) throws IOException {
		try {
			ObjectMapper mapper = new ObjectMapper();
			List<se.tortevio.jpa.entity.UiConfiguration> importedConfigurations = mapper.readValue(is, new TypeReference<List<se.tortevio.jpa.entity.UiConfiguration>>(){});
			mergeWithExisting(importedConfigurations);
		} catch (IOException e) {
			e.printStackTrace();
			// Printing and rethrowing keeps the failure visible to the caller and the transaction.
			throw e;
		}
	}


	private void mergeWithExisting(List<se.tortevio.jpa.entity.UiConfiguration> imported) {
		List<se.tortevio.jpa.entity.UiConfiguration> existing = repo.findAll();
		// Imported rows are split by whether any existing row has the same key, compared
		// null-safely by StringUtils.equals, with category not compared.
		Map<Boolean, List<se.tortevio.jpa.entity.UiConfiguration>> split = imported.stream()
				.collect(Collectors.partitioningBy(i -> existing.stream()
						.anyMatch(e -> StringUtils.equals(e.getKey(), i.getKey()))));
		List<se.tortevio.jpa.entity.UiConfiguration> newConfigs = split.get(false);
		List<se.tortevio.jpa.entity.UiConfiguration> modifiedConfigs = split.get(true);
		repo.save(newConfigs);
		update(modifiedConfigs);
	}


	private void update(List<se.tortevio.jpa.entity.UiConfiguration> imported) {
		// Each matched key's stored rows are deleted once before its imported rows are saved, so
		// stored [x, y] under key k and imported [z] leave only z.
		Set<String> uniqueKeys = imported.stream().map(u -> u.getKey()).collect(Collectors.toSet());
		uniqueKeys.forEach(k -> repo.deleteByKey(k));
		imported.forEach(u -> {
			se.tortevio.jpa.entity.UiConfiguration configuration = repo.save(u);
		});

	}

	@Override
	public List<se.tortevio.jpa.entity.UiConfiguration> getAllFromDb() {
		return repo.findAll();
	}


	/* (non-Javadoc)
	 * @see se.tortevio.webserver.UiConfigurationServiceInternal#getItemIdFilters()
	 */
	@Override
	public Map<String, String> getItemIdFilters() {
		String[] values = getUiConfiguration(UiConfigurationEnum.ITEM_ID_FILTERS).getValue().toArray(new String[0]);
		Map<String, String> valueMap = new HashMap<String, String>();
		// Values are read as pairs, so [A, 1, B, 2] gives {A=1, B=2}; an odd count gives an empty
		// map, and a repeated first element keeps its last partner.
		if (values.length % 2 == 0) {
			for (int i = 0; i < values.length; i+=2) {
				valueMap.put(values[i], values[i+1]);
			}
		}
		return valueMap;
	}


	/* (non-Javadoc)
	 * @see se.tortevio.webserver.UiConfigurationServiceInternal#getPadWithLeadingZerosRules()
	 */
	@Override
	public Map<String, String> getPadWithLeadingZerosRules() {
		String[] values = getUiConfiguration(UiConfigurationEnum.PAD_WITH_LEADING_ZEROS).getValue().toArray(new String[0]);
		Map<String, String> valueMap = new HashMap<String, String>();
		// Same pairing as the item-id filters: an odd count gives an empty map.
		if (values.length % 2 == 0) {
			for (int i = 0; i < values.length; i+=2) {
				valueMap.put(values[i], values[i+1]);
			}
		}
		return valueMap;
	}


	/* (non-Javadoc)
	 * @see se.tortevio.webserver.UiConfigurationServiceInternal#isTruncateLeadingZeros()
	 */
	@Override
	public boolean isTruncateLeadingZeros() {
		// Only the first value is read, and parseBoolean is true only for "true" in any case; an
		// empty value list throws IndexOutOfBoundsException.
		return Boolean.parseBoolean(getUiConfiguration(UiConfigurationEnum.TRUNCATE_LEADING_ZEROS).getValue().get(0));
	}

}
