/*
 * Stores text adapter configurations through the repository and imports them in bulk from JSON. An
 * import reads the stream as a list of configurations, points each property at its owning
 * configuration, then merges by alias. A configuration with no stored alias match is saved as new.
 * One whose alias matches is replaced: the stored entry is deleted by alias and the imported one
 * is saved. Updates clear the stored field properties before applying the new data to the loaded
 * entity, all inside one transaction.
 */
package se.tortevio.textfileadaptor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.TextAdapterConfiguration;
import se.tortevio.jpa.repositories.TextAdapterRepository;

@Service("TextAdapterConfigService")
public class TextAdapterConfigServiceImpl implements TextAdapterConfigService {
    private static final Logger log = LogManager.getLogger(TextAdapterConfigServiceImpl.class);

    private TextAdapterRepository repo;

    @Autowired
    public TextAdapterConfigServiceImpl(TextAdapterRepository textAdapterRepository) {
        this.repo = textAdapterRepository;
    }

    @Override
    public List<TextAdapterConfiguration> getAllConfigurations() {
        return repo.findAll();
    }

    @Override
    @Transactional
    public void importFromInputStream(InputStream is) throws IOException {
        try {
            // Jackson reads the whole stream as one JSON array, so malformed input fails before
            // anything is saved; the IOException is printed and rethrown to the caller.
            List<TextAdapterConfiguration> importedConfigurations =
                    new ObjectMapper().readValue(is, new TypeReference<List<TextAdapterConfiguration>>() {});

            // Deserialization fills each configuration's property list but not the back-reference,
            // so without this the saved properties would not reference their configuration.
            importedConfigurations.forEach(c -> {
                // link each property back to its owning configuration
                c.getProperties().forEach(p -> p.setConfiguration(c));
            });

            mergeWithExisting(importedConfigurations);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    @Transactional
    public void deleteConfiguration(long tabId) {
        repo.deleteById(tabId);
    }

    @Override
    @Transactional
    public Long saveConfiguration(ConfigData configData) {
        // The id comes from the entity the repository returns, since the generated key is assigned
        // on save.
        TextAdapterConfiguration c = repo.save(new TextAdapterConfiguration(configData));
        return c.getId();
    }

    @Override
    @Transactional
    public void updateConfiguration(ConfigData configData) {
        long id = configData.getTabId();
        // Old field properties are removed first so that c.update rebuilds them from configData
        // instead of adding to them; the changes on the loaded entity are written when the
        // transaction commits, with no explicit save.
        repo.removeFieldProperties(id);
        TextAdapterConfiguration c = repo.findOne(id);
        c.update(configData);
    }

    /**
     * Example: stored aliases A and B, imported B and C; C lands in the false group and is saved,
     * B lands in the true group and replaces the stored B. StringUtils.equals treats two null
     * aliases as a match.
     */
    private void mergeWithExisting(List<TextAdapterConfiguration> imported) {
        List<TextAdapterConfiguration> existing = repo.findAll();

        // find new and intersecting configurations
        Map<Boolean, List<TextAdapterConfiguration>> split = imported.stream().collect(
                Collectors.partitioningBy(i -> existing.stream().anyMatch(e -> StringUtils.equals(e.getAlias(), i.getAlias()))));

        // partitioningBy always supplies both keys, so neither list is null even when every
        // imported alias is new or every one exists.
        List<TextAdapterConfiguration> newConfigs = split.get(false);
        List<TextAdapterConfiguration> modifiedConfigs = split.get(true);

        // save new
        repo.save(newConfigs);

        // override existing
        update(modifiedConfigs);
    }

    /**
     * Each imported configuration replaces the stored one whole, not field by field, and entries
     * are handled in list order.
     */
    private void update(List<TextAdapterConfiguration> imported) {
        for(TextAdapterConfiguration configuration : imported) {
            repo.deleteByAlias(configuration.getAlias());
            repo.save(configuration);
        }
    }
}
