/*
 * Verifies "hashV1:" hashes, whose stored form is taken to be "hashV1:salt:hash". Verification
 * runs in two steps: the username, a fixed string and the password are SHA-512 hashed and URL-safe
 * Base64 encoded. That result plus the stored salt is then hashed and encoded again and compared
 * with the stored hash part.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

@Component
public class SHA512PasswordHashVerifier implements PasswordHashVerifier {

	private static final SecureRandom random = new SecureRandom();

	@Override
	public boolean verifyPasswordHash(String username, String password, String passwordHash) {
		return compareSaltedPassword(passwordHash, hashPassword(username, password));
	}

	@Override
	public boolean isCompatible(String passwordHash) {
		return passwordHash.startsWith("hashV1:");
	}


	private String hashPassword(String user, String password) {
		// The fixed string and username order match the BCrypt verifier's input, giving the same
		// inputs across formats.
		return "hashV1:" + Base64.encodeBase64URLSafeString(DigestUtils.sha512(user + "PEPPER_PLACEHOLDER" + password));
	}

	private boolean compareSaltedPassword(String savedPassword, String userPassword) {
		// Takes the text between the first and last ":". For "hashV1:S:H", the salt is "S" and the
		// stored hash is "H".
		String salt = savedPassword.substring(savedPassword.indexOf(":") + 1, savedPassword.lastIndexOf(":"));
		// Strips the "hashV1:" that hashPassword added, leaving only the first-round Base64 value.
		String userHash = userPassword.substring(userPassword.indexOf(":") + 1);
		// The second round hashes the first-round value followed by the salt, in that order.
		String newHash = Base64.encodeBase64URLSafeString(DigestUtils.sha512(userHash + salt));
		String dbHash = savedPassword.substring(savedPassword.lastIndexOf(":") + 1);
		return MessageDigest.isEqual(newHash.getBytes(StandardCharsets.UTF_8), dbHash.getBytes(StandardCharsets.UTF_8));
	}
}
