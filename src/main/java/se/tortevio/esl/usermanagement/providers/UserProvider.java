/*
 * Declares authentication and lookup by username, both returning Optional<User>, plus listing and
 * updating users.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.List;
import java.util.Optional;

import se.tortevio.esl.usermanagement.models.User;

public interface UserProvider {

	Optional<User> authenticate(String username, String password);

	Optional<User> findByUsername(String username);

	List<User> findAllUsers();

	User updateUser(User user);
}
