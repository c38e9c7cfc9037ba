/*
 * Lombok data class of LDAP connection settings; getType always returns LDAP, and equals skips the
 * superclass, which has no fields.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;

/**
 * A directory server: where it is, the account to search it with, and where users and groups
 * are found. Stored as JSON in um_configuration with type "LDAP".
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class LdapConfiguration extends ProviderConfiguration {
	private Long id;
	private String domain;
	/** For example ldap://dc.example.local:389 */
	private String url;
	private String username;
	private String password;
	private String userPrefix;
	private String groupPrefix;

	@Override
	public String getType() {
		// A constant, so ProviderConfiguration's allowGetters writes it to JSON while reading
		// ignores any value given.
		return "LDAP";
	}
}
