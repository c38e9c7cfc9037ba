package se.tortevio.esl.usermanagement;

import java.util.List;
import java.util.Optional;

import se.tortevio.esl.usermanagement.exception.NotAuthorizedException;
import se.tortevio.esl.usermanagement.models.User;

/**
 * The challenge methods here take a username, while ApiChallengeService takes a User.
 */
public interface UserService {
    /**
     * Get all users in system
     */
    List<User> getAllUsers();

    /**
     * Get all users local to the system
     */
    List<User> getAllLocalUsers();

    /**
     * Get user by username
     */
    Optional<User> getUser(String username);

    /**
     * Verify that username and password is valid and return the corresponding user or Optional.empty()
     */
    Optional<User> authenticateUser(String username, String password);

    /**
     * Returns true if the user is authorized for the specified authority.
     */
    boolean isAuthorized(String username, String authority);

    /**
     * Creates a user.
     */
    User createUser(User user, String password);

    /**
     * Updates a user
     */
    User updateUser(User user);

    /**
     * Deletes the specified user
     */
    void deleteUser(String username);

    /**
     * Changes the user's password
     */
    void changeUserPassword(String username, String oldPassword, String newPassword) throws NotAuthorizedException;

    /**
     * Changes the user's password
     */
    void changeUserPassword(String username, String newPassword);

    /**
     * Logs out the user
     */
    void logout(String username);

    /**
     * Get token for login
     */
    String createLoginToken(String username) throws NotAuthorizedException;

    /**
     * Delete all old login tokens
     */
    void cleanupExpiredLoginTokens();

    /**
     * Creates a login challenge for a user
     *
     * @return The new challenge; the callback is notified when it expires
     */
    String getLoginChallenge(String username, LoginChallengeCallback loginChallengeCallback);

    /**
     * Tests if a user hash is valid for any valid challenge for this user
     *
     * @return true if there is a currently valid challenge for this username
     */
    boolean testUserToken(String username, String authenticationToken);

    /**
     * Gets a valid challenge if a user token is correct
     *
     * @return A currently valid challenge for this username or null if no current challenges matches the token
     */
    String getUserChallenge(String username, String authenticationToken);

    /**
     * Returns the new key as a String.
     */
    String createApiKey(String username);

    /**
     * Revocation is by username only.
     */
    void revokeApiKey(String username);
}
