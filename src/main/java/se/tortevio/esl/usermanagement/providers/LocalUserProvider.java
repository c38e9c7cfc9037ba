/*
 * Extends UserProvider with creating users with a password, deleting by username and changing
 * passwords.
 */
package se.tortevio.esl.usermanagement.providers;

import se.tortevio.esl.usermanagement.models.User;

public interface LocalUserProvider extends UserProvider {

	User createUser(User user, String password);

	void deleteUser(String username);

	void changePassword(User user, String newPassword);
}
