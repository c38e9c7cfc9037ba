/*
 * Spring Data CRUD repository for ProviderConfigurationEntity rows keyed by Long, with no queries
 * of its own.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.usermanagement.ProviderConfigurationEntity;

@Repository
public interface ProviderConfigurationRepository extends CrudRepository<ProviderConfigurationEntity, Long> {
}
