/*
 * Spring Data CRUD repository for ExternalUserSettingsEntity rows keyed by Long, with lookup and
 * deletion by username.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.usermanagement.ExternalUserSettingsEntity;

@Repository
public interface ExternalUserSettingsRepository extends CrudRepository<ExternalUserSettingsEntity, Long> {

	/**
	 * Returns null when the user has no stored settings.
	 */
	ExternalUserSettingsEntity findByUsername(String username);

	/**
	 * Removes every row with the username; needs an active transaction.
	 */
	void deleteByUsername(String username);
}
