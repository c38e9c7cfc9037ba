/*
 * Declares issuing a login challenge with an expiry callback, testing a user's token and issuing a
 * per-user challenge.
 */
package se.tortevio.esl.usermanagement;

import se.tortevio.esl.usermanagement.models.User;

public interface ApiChallengeService {

	String getLoginChallenge(String username, LoginChallengeCallback loginChallengeCallback);

	boolean testUserToken(User user, String authenticationToken);

	String getUserChallenge(User user, String authenticationToken);
}
