/*
 * Builds a connection tester from a provider configuration's type string. Only the exact,
 * case-sensitive type "LDAP" yields a tester, and its configuration must then be an
 * LdapConfiguration or the cast throws ClassCastException. Any other type yields an empty
 * Optional.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.Optional;

import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConnectionTester;

@Service
public class ConnectionTesterFactory {
	
	/**
	 * Creates ConnectionTester of the correct type and inject the specified configuration into the tester
	 */
	public Optional<ConnectionTester> create(ProviderConfiguration providerConfiguration) {
		switch (providerConfiguration.getType()) {
		case "LDAP":
			LdapConnectionTester connectionTester = new LdapConnectionTester();
			connectionTester.setConfiguration((LdapConfiguration) providerConfiguration);
			return Optional.of(connectionTester);
		default:
			return Optional.empty();
		}
	}
}
