/*
 * Declares hashing a password together with its username, and recognising hashes in this encoder's
 * own format.
 */
package se.tortevio.esl.usermanagement.providers.local;

/**
 * Makes the hash that new and changed passwords are stored with.
 */
public interface PasswordHashEncoder {

	String encodePassword(String username, String password);

	/** Whether a stored hash already has this encoder's form. */
	boolean isCompatible(String passwordHash);
}
