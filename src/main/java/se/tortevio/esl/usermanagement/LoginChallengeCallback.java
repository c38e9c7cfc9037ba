/*
 * Receives the expired challenge string as its only argument.
 */
package se.tortevio.esl.usermanagement;

/**
 * Told when a login challenge expires unused.
 */
public interface LoginChallengeCallback {

	void expired(String challenge);
}
