/*
 * Persists language and start-page settings keyed by username for external users, each method in
 * its own transaction. save passes a null id, so the repository stores a new entity rather than
 * updating an existing one. A caller wanting one row per user deletes first, as
 * LdapUserProvider.updateUser does.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.usermanagement.ExternalUserSettingsEntity;
import se.tortevio.jpa.repositories.usermanagement.ExternalUserSettingsRepository;

@Service
public class ExternalUserSettingsServiceImpl implements ExternalUserSettingsService {

	@Autowired
	private ExternalUserSettingsRepository userSettingsRepository;

	@Override
	@Transactional
	public void deleteByUsername(String username) {
		userSettingsRepository.deleteByUsername(username);
	}

	@Override
	@Transactional
	public void save(String username, String language, String startPage) {
		userSettingsRepository.save(new ExternalUserSettingsEntity(null, username, language, startPage));
	}
}
