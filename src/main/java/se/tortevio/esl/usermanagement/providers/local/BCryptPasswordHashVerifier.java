/*
 * Authenticates and rehashes local user passwords with the injected Spring PasswordEncoder,
 * storing them as "hashV2:" followed by the encoder output. As the PasswordHashEncoder, it is the
 * one all new hashes come from.
 */
package se.tortevio.esl.usermanagement.providers.local;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class BCryptPasswordHashVerifier implements PasswordHashVerifier, PasswordHashEncoder {

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Override
	public String encodePassword(String username, String password) {
		String rawPassword = getPasswordString(username, password);
		// Hashes the username, a fixed string and the password together, so verification must pass
		// the same bare username that was used when encoding.
		return "hashV2:" + passwordEncoder.encode(rawPassword);
	}

	@Override
	public boolean verifyPasswordHash(String username, String password, String passwordHash) {
		// Drops the first 7 characters, which are exactly the "hashV2:" prefix, before handing the
		// rest to the encoder.
		return passwordEncoder.matches(getPasswordString(username, password), passwordHash.substring(7));
	}

	@Override
	public boolean isCompatible(String passwordHash) {
		return passwordHash.startsWith("hashV2:");
	}

	private String getPasswordString(String username, String password) {
		return username + "PEPPER_PLACEHOLDER" + password;
	}

}
