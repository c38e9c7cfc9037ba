/*
 * Verifies legacy password hashes stored as unprefixed Base64 of a SHA-1 digest of the UTF-8
 * password alone. The username is ignored. It only verifies and never produces hashes.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SHA1PasswordHashVerifier implements PasswordHashVerifier {

	private static final Logger log = LogManager.getLogger(SHA1PasswordHashVerifier.class);

	@Override
	public boolean verifyPasswordHash(String username, String password, String passwordHash) {
		// A null password is rejected up front, before any digest is computed.
		if (password == null) {
			return false;
		}
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA");
			md.update(password.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			log.debug("L45422 : Failed to verify SHA1 hash", e);
		}
		// Encodes the digest the same way the stored value is assumed to be encoded, then compares
		// the two strings as bytes.
		byte raw[] = md.digest();
		String hash = new String(Base64.encodeBase64(raw));
		// MessageDigest.isEqual compares the arrays without stopping at the first differing byte.
		return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), passwordHash.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean isCompatible(String passwordHash) {
		// All hashes that do not start with "hash" are SHA1
		return (!passwordHash.startsWith("hash"));
	}

}
