/*
 * Declares saving and deleting per-username language and start page.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

public interface ExternalUserSettingsService {

	void deleteByUsername(String username);

	void save(String username, String language, String startPage);
}
