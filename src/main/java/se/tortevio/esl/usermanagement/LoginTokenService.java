/*
 * Declares issuing, checking and purging expired per-username login tokens.
 */
package se.tortevio.esl.usermanagement;

public interface LoginTokenService {

	String getLoginToken(String username);

	boolean validateToken(String username, String token);

	void cleanupExpiredTokens();
}
