/*
 * Declares checking a password, given the username, against a stored hash.
 */
package se.tortevio.esl.usermanagement.providers.local;

/**
 * Checks a password against a stored hash of the form this verifier knows.
 */
public interface PasswordHashVerifier {

	boolean verifyPasswordHash(String username, String password, String passwordHash);

	boolean isCompatible(String passwordHash);
}
