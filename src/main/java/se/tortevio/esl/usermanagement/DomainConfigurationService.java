/*
 * Declares listing, reading, creating, updating and deleting provider configurations, where only
 * LDAP ones can be created or updated, and testing a configuration's connection for a
 * ConnectionStatus.
 */
package se.tortevio.esl.usermanagement;

import java.util.List;

import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;

public interface DomainConfigurationService {

	List<ProviderConfiguration> getAllDomainConfigurations();

	ProviderConfiguration getDomainConfiguration(Long id);

	LdapConfiguration createLdapDomainConfiguration(LdapConfiguration ldapConfiguration);

	LdapConfiguration updateLdapDomainConfiguration(LdapConfiguration ldapConfiguration);

	void deleteDomainConfiguration(Long id);

	ConnectionStatus testConnection(ProviderConfiguration providerConfiguration);
}
