/*
 * Keeps an in-memory Properties cache of the global parameters stored through the repository, and
 * writes every change to both the cache and the database. A reload builds a new Properties object
 * and only then swaps the reference, so the previous cache stays in use until the new one is
 * complete. A single write updates the cache and saves one entity, while a bulk write replaces
 * every stored parameter and then reloads the cache from the database.
 */
package se.tortevio.global;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.jpa.entity.GlobalParameterEntity;
import se.tortevio.jpa.repositories.GlobalParameterRepository;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

@Service("ServerPropertyService")
public class ServerPropertyServiceImpl implements ServerPropertyServiceInternal {

    private final static Logger log = LogManager.getLogger(ServerPropertyServiceImpl.class);

    private final GlobalParameterRepository globalParameterRepository;
    private Properties properties;

    @Autowired
    public ServerPropertyServiceImpl(GlobalParameterRepository globalParameterRepository) {
        this.globalParameterRepository = globalParameterRepository;
        // Loading the cache here means the getters work as soon as the bean is constructed.
        reload();
    }

    /**
     * With this constructor the repository is null and nothing is loaded, so the cache stays
     * unset.
     */
    protected ServerPropertyServiceImpl() {
        this.globalParameterRepository = null;
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // Returns defaultValue when the key is absent from the cache.
        return properties.getProperty(key, defaultValue);
    }

    @Override
    @Transactional
    public Object setProperty(String key, String value) {
        // A null or empty key is rejected before the cache or the database is touched.
        if (Strings.isNullOrEmpty(key)) {
        	log.error("L66031 : Property key must be specified");
            throw new IllegalArgumentException("Property key must be specified");
        }
        // Properties.setProperty returns the previous value for the key, or null if the key is
        // new, and the method returns that value.
        Object object = properties.setProperty(key, value);
        // Save to database as well
        globalParameterRepository.save(new GlobalParameterEntity(key, value));
        return object;
    }

    @Override
    public void reload() {
        Properties newProperties = new Properties();
        //Load from database
        for (GlobalParameterEntity entity : globalParameterRepository.findAll()) {
            newProperties.put(entity.getParameter(), entity.getValue());
        }
        //Update reference
        this.properties = newProperties;
    }

    @Override
    public List<GlobalParameter> getAllGlobalParameters() {
        List<GlobalParameter> ret = properties.entrySet().stream().map(e -> new GlobalParameter(e.getKey(), e.getValue())).collect(Collectors.toList());
        // Sorts by key in natural order, so keys b, a come back as a, b, and the immutable copy
        // stops callers from changing the list.
        Collections.sort(ret, (o1, o2) -> o1.getKey().compareTo(o2.getKey()));
        return ImmutableList.copyOf(ret);
    }

    @Override
    @Transactional
    public void setGlobalParameters(List<GlobalParameter> globalParameters) throws ApiConstraintViolationException {
        if (globalParameters == null) {
            log.error("L66030 : Parameter List must be specified");
            throw new IllegalArgumentException("Parameter List must be specified");
        }

        //Search for duplicates
        Set<String> keys = new HashSet<>();
        for (GlobalParameter globalParameter : globalParameters) {
            // Set.add returns false for a repeated key, so the list (a,1),(a,2) fails on its
            // second entry. The check runs before deleteAll, so a rejected list leaves the stored
            // parameters untouched.
            if(!keys.add(globalParameter.getKey())) {
                throw new ApiConstraintViolationException("Duplicate key", ViolationType.ERROR_DUPLICATE_GLOBAL_PARAMETER);
            }
        }
        List<GlobalParameterEntity> globalParameterEntities = new ArrayList<>(globalParameters.size());

        globalParameterEntities.addAll(globalParameters.stream().map(globalParameter -> new GlobalParameterEntity(globalParameter.getKey(), globalParameter.getValue())).collect(Collectors.toList()));

        // Deleting every stored parameter before the save, inside the method's transaction, leaves
        // the database holding exactly the given list, and reload then rebuilds the cache from it.
        globalParameterRepository.deleteAll();
        globalParameterRepository.save(globalParameterEntities);
        reload();

    }

}
