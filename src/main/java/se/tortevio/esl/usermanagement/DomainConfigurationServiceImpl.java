/*
 * Persists domain provider configurations as JSON text in repository rows and converts them back
 * into LdapConfiguration objects. Create and update serialize the model with a shared
 * ObjectMapper, save the row as type LDAP, and read the saved row back so the returned object
 * carries the stored id. Reading ignores unknown JSON properties, and any row that fails to parse
 * is logged and treated as absent. The listing always puts a LocalConfiguration first, ahead of
 * the stored rows, and connection tests are delegated to a tester chosen by the factory.
 */
package se.tortevio.esl.usermanagement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ConnectionTester;
import se.tortevio.esl.usermanagement.providers.ConnectionTesterFactory;
import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.esl.usermanagement.providers.local.LocalConfiguration;
import se.tortevio.jpa.entity.usermanagement.ProviderConfigurationEntity;
import se.tortevio.jpa.repositories.usermanagement.ProviderConfigurationRepository;

@Service("DomainConfigurationService")
public class DomainConfigurationServiceImpl implements DomainConfigurationService {

    private static final Logger log = LogManager.getLogger(DomainConfigurationServiceImpl.class);

    private final ProviderConfigurationRepository configurationRepository;
    private ObjectMapper objectMapper;
    private ConnectionTesterFactory connectionTesterFactory;

    @Autowired
    public DomainConfigurationServiceImpl(ProviderConfigurationRepository configurationRepository, ConnectionTesterFactory connectionTesterFactory) {
        this.configurationRepository = configurationRepository;
        this.connectionTesterFactory = connectionTesterFactory;

        this.objectMapper = new ObjectMapper();
        // Lets rows written with extra or since-removed fields still load instead of failing
        // deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProviderConfiguration> getAllDomainConfigurations() {
        // The repository returns an Iterable, so it is wrapped as a sequential stream.
        Stream<ProviderConfigurationEntity> stream = StreamSupport.stream(configurationRepository.findAll().spliterator(), false);
        List<ProviderConfiguration> domainConfigurations = stream
                .map(this::convertToModel)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The local provider is not stored in the repository; it is inserted at index 0 so it
        // always comes first, ahead of the stored rows.
        domainConfigurations.add(0, new LocalConfiguration());
        return domainConfigurations;
    }

    @Override
    @Transactional(readOnly = true)
    public ProviderConfiguration getDomainConfiguration(Long id) {
        // Returns null when no row exists or the stored JSON cannot be parsed.
        ProviderConfigurationEntity entity = configurationRepository.findOne(id);
        return entity == null ? null : convertToModel(entity);
    }

    @Override
    @Transactional
    public LdapConfiguration createLdapDomainConfiguration(LdapConfiguration ldapConfiguration) {
        String json;
        try {
            json = objectMapper.writeValueAsString(ldapConfiguration);
        } catch (JsonProcessingException e) {
            // Serialization failure becomes an unchecked exception, which also ends the
            // surrounding transaction with an error.
            throw new PricerRuntimeException("Could not serialize.", e);
        }

        // A null id makes the save insert a new row; converting the saved entity back gives the
        // caller the generated id.
        return convertToModel(configurationRepository.save(new ProviderConfigurationEntity(null, "LDAP", json)));
    }

    @Override
    @Transactional
    public LdapConfiguration updateLdapDomainConfiguration(LdapConfiguration ldapConfiguration) {
        String json;
        try {
            json = objectMapper.writeValueAsString(ldapConfiguration);
        } catch (JsonProcessingException e) {
            throw new PricerRuntimeException("Could not serialize.", e);
        }

        // Saving with the configuration's own id writes over the row with that id; the type is set
        // to LDAP again on every update.
        return convertToModel(configurationRepository.save(new ProviderConfigurationEntity(ldapConfiguration.getId(), "LDAP", json)));
    }

    @Override
    @Transactional
    public void deleteDomainConfiguration(Long id) {
        configurationRepository.delete(id);
    }

    @Override
    @Transactional(readOnly = true)
    public ConnectionStatus testConnection(ProviderConfiguration providerConfiguration) {
        Optional<ConnectionTester> connectionTester = connectionTesterFactory.create(providerConfiguration);
        // If the factory has no tester for this configuration, the result is UNKNOWN_ERROR rather
        // than an empty value.
        return connectionTester.map(ConnectionTester::testConnection).orElse(ConnectionStatus.UNKNOWN_ERROR);
    }

    /**
     * Every row is parsed as LDAP JSON, whatever its type column says; the id comes from the
     * entity, not the JSON, and null is returned on any read failure.
     */
    private LdapConfiguration convertToModel(ProviderConfigurationEntity e) {
        try {
            LdapConfiguration ldapConfiguration = objectMapper.readValue(e.getConfiguration(), LdapConfiguration.class);
            ldapConfiguration.setId(e.getId());
            return ldapConfiguration;
        } catch (IOException e1) {
            log.error("L45446 : Deserialization failed.", e1);
            return null;
        }
    }
}
