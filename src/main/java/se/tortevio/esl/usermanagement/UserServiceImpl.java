/*
 * Routes user lookup, login and credential operations across a list of user providers and several
 * helper services. A username without "@" gets the default login domain appended. Lookups then ask
 * each provider in list order and return the first hit. A password may instead carry a login
 * token, which the token service checks. Creation, deletion and password changes go only to the
 * local provider, while settings updates pass through every provider. Challenge, token and API key
 * calls first resolve the user through getUser, then delegate using the stored username.
 */
package se.tortevio.esl.usermanagement;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.usermanagement.exception.InvalidUsernameException;
import se.tortevio.esl.usermanagement.exception.NotAuthorizedException;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.usermanagement.providers.LocalUserProvider;
import se.tortevio.esl.usermanagement.providers.UserProvider;

/**
 * Main service implementation for doing pretty much everything user related
 */
@Service("UserService")
@SuppressWarnings("squid:S1948")
public class UserServiceImpl implements UserService {

	private static final Logger log = LogManager.getLogger(UserServiceImpl.class);

	/**
	 * Providers in injection order; the order decides which provider wins in getUser and
	 * authenticateUser when more than one knows a username.
	 */
	private final List<UserProvider> allUserProviders;
	private final LocalUserProvider localUserProvider;
	private final LoginTokenService loginTokenService;
	private final ApiChallengeService apiChallengeService;
	private final ApiKeyService apiKeyService;
	private final SystemParameterInternal systemParameter;
	
	/**
	 * Both constructors are optional autowiring candidates, and Spring picks the one with the most
	 * dependencies it can satisfy, so this one is chosen when UserProvider beans exist.
	 */
	@Autowired(required = false)
	public UserServiceImpl(List<UserProvider> userProviders, LocalUserProvider localUserProvider, LoginTokenService loginTokenService,
			ApiChallengeService apiChallengeService, ApiKeyService apiKeyService, final SystemParameterInternal systemParameter) {
		this.allUserProviders = userProviders;
		this.localUserProvider = localUserProvider;
		this.loginTokenService = loginTokenService;
		this.apiChallengeService = apiChallengeService;
		this.apiKeyService = apiKeyService;
		this.systemParameter = systemParameter;
	}
	
	/**
	 * Creates the service without any user providers
	 */
	@Autowired(required = false)
	public UserServiceImpl(LocalUserProvider localUserProvider, LoginTokenService loginTokenService,
			ApiChallengeService apiChallengeService, ApiKeyService apiKeyService, final SystemParameterInternal systemParameter) {
		// With no providers, getAllUsers, getUser and provider-based authentication all come back
		// empty, even though the local provider is set.
		this.allUserProviders = new ArrayList<>();
		this.localUserProvider = localUserProvider;
		this.loginTokenService = loginTokenService;
		this.apiChallengeService = apiChallengeService;
		this.apiKeyService = apiKeyService;
		this.systemParameter = systemParameter;
	}

	@Override
	public List<User> getAllUsers() {
		// Concatenates every provider's users in provider order without removing duplicates across
		// providers.
		List<User> allUsers = allUserProviders.stream().map(UserProvider::findAllUsers).flatMap(Collection::stream)
				.collect(Collectors.toList());

		return allUsers;
	}

	@Override
	public List<User> getAllLocalUsers() {
		return localUserProvider.findAllUsers();
	}

	/**
	 * Queries all user providers for a specific user returns the user from the
	 * first provider that had the corresponding username, or an empty value if no
	 * user was found
	 */
	@Override
	public Optional<User> getUser(String username) {
		// Example: "user1" becomes "user1@" plus the default login domain, while "user1@x" is kept
		// as is.
		username = addDomain(username);

		for (UserProvider userProvider : allUserProviders) {
			Optional<User> user = userProvider.findByUsername(username);
			if (user.isPresent()) {
				return user;
			}
		}
		return Optional.empty();
	}
	
	@Override
	public Optional<User> authenticateUser(String username, String password) {
		username = addDomain(username);

		// A password of the form "loginToken:<token>" bypasses the providers; the 11-character
		// prefix is cut off and the rest is checked against the token service for this username.
		if (password.startsWith("loginToken:")) {
			if (loginTokenService.validateToken(username, password.substring(11))) {
				Optional<User> user = getUser(username);
				// The user comes from getUser rather than from a provider's authenticate call, so
				// its hash is blanked before it is returned.
				user.ifPresent(u -> u.setPasswordHash(""));
				return user;
			}
			return Optional.empty();
		}
		
		// Otherwise the first provider that accepts the credentials wins, and later providers are
		// not tried.
		for (UserProvider userProvider : allUserProviders) {
			Optional<User> authenticatedUser = userProvider.authenticate(username, password);
			if (authenticatedUser.isPresent()) {
				return authenticatedUser;
			}
		}

		return Optional.empty();
	}

	@Override
	public boolean isAuthorized(String username, String password) {
		// Todo what do we want to allow here?
		Optional<User> user = authenticateUser(username, password);

		if (!user.isPresent()) {
			return false;
		}
		// A disabled user fails authorization even with correct credentials.
		if (user.get().isDisabled()) {
			return false;
		}
		return true;
	}

	@Override
	public User createUser(User user, String password) {
		// No default domain is added here; the user object goes to the local provider as given.
		return localUserProvider.createUser(user, password);
	}

	@Override
	public User updateUser(User user) {
		//Save default user settings
		for (UserProvider userProvider : allUserProviders) {
			// Each provider receives the user returned by the previous one, so the result carries
			// every provider's changes in list order.
			user = userProvider.updateUser(user);
		}
		
		// Todo restrict this?
		return user;
	}

	@Override
	public void deleteUser(String username) {
		username = addDomain(username);
		// Todo delete external users?
		localUserProvider.deleteUser(username);
	}

	@Override
	public void changeUserPassword(String username, String oldPassword, String newPassword)
			throws NotAuthorizedException {
		// getUser adds the default domain, and the stored username it returns is what the old
		// password is checked against.
		Optional<User> user = getUser(username);

		if (!user.isPresent()) {
			log.error("L45431 : Could not change password, invalid user");
			// A missing user raises the unchecked InvalidUsernameException, while a wrong old
			// password raises the checked NotAuthorizedException.
			throw new InvalidUsernameException("Could not change password, invalid user");
		}
		// Test old password
		Optional<User> authenticatedUser = authenticateUser(user.get().getUsername(), oldPassword);
		if (!authenticatedUser.isPresent()) {
			log.error("L45432 : Could not change password, not authorized");
			throw new NotAuthorizedException("Could not change password, not authorized");
		}
		// The new password is written through the local provider whichever provider found the
		// user.
		localUserProvider.changePassword(authenticatedUser.get(), newPassword);
	}

	@Override
	public void changeUserPassword(String username, String newPassword) {
		// Same lookup as the three-argument variant, but with no check of the old password.
		Optional<User> user = getUser(username);

		if (!user.isPresent()) {
			log.error("L45448 : Could not change password, invalid user");
			throw new InvalidUsernameException("Could not change password, invalid user");
		}
		localUserProvider.changePassword(user.get(), newPassword);
	}

	@Override
	public void logout(String username) {
		// Todo: Save logout info somewhere?
		
		log.info("I40331 : Logout request received for  " + username);
	}

	@Override
	public String createLoginToken(String username) throws NotAuthorizedException {
		Optional<User> user = getUser(username);
		if (!user.isPresent()) {
			log.error("L45425 : Could not generate login token, user does not exist");
			throw new NotAuthorizedException("Invalid user");
		}

		// The token is tied to the stored username, so a later "loginToken:" login must use a
		// username that resolves to that same name.
		return loginTokenService.getLoginToken(user.get().getUsername());
	}

	@Override
	public void cleanupExpiredLoginTokens() {
		loginTokenService.cleanupExpiredTokens();
		
	}
	
	@Override
	public String getLoginChallenge(String username, LoginChallengeCallback loginChallengeCallback) {
		// Returns null rather than throwing when the user is unknown, so callers must handle null.
		Optional<User> user = getUser(username);
		if (!user.isPresent()) {
			log.error("L45427 : Failed to create API key. User does not exist.");
			return null;
		}

		return apiChallengeService.getLoginChallenge(user.get().getUsername(), loginChallengeCallback);		
	}
	
	@Override
	public boolean testUserToken(String username, String
			authenticationToken) {
		
		Optional<User> user = getUser(username);
		if (!user.isPresent()) {
			log.error("L45428 : Failed to create API key. User does not exist.");
			return false;
		}
		
		return apiChallengeService.testUserToken(user.get(), authenticationToken);
	}
	
	@Override
	public String getUserChallenge(String username, String authenticationToken) {
		Optional<User> user = getUser(username);
		if (!user.isPresent()) {
			log.error("L45429 : Failed to get user challenge. User does not exist.");
			return null;
		}
		
		// Unlike the token test and the login challenge, a disabled user gets no user challenge.
		if (user.get().isDisabled()) {
			log.error("L45462 : Failed to get user challenge. User is disabled.");
			return null;
		}

		return apiChallengeService.getUserChallenge(user.get(), authenticationToken);
	}

	@Override
	public String createApiKey(String username) {
		Optional<User> user = getUser(username);
		if (!user.isPresent()) {
			log.error("L45426 : Failed to create API key. User does not exist.");
			return null;
		}
		
		if (!user.get().isLocalUser()) {
			// Todo : Additional configuration to allow/deny creation of API keys based on user
			// group, or local status.
			log.error("L45695 : Failed to create API key. User is not local.");
		}
		
		try {
			// If no strong random source is available, getInstanceStrong throws
			// NoSuchAlgorithmException; that case is logged and the method returns null.
			SecureRandom random = SecureRandom.getInstanceStrong();
			// 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding,
			// since 18 is a multiple of 3.
			byte[] keyBytes = new byte[18];
			random.nextBytes(keyBytes);
			String apiKey = Base64.getUrlEncoder().encodeToString(keyBytes);
			apiKeyService.setApiKey(user.get().getUsername(), apiKey);
			
			return apiKey;
		} catch (NoSuchAlgorithmException e) {
			log.error("L52792 : Failed to create API key.", e);
		}

		return null;
	}
	
	@Override
	public void revokeApiKey(String username) {
		// Unlike the other key methods, this skips the user lookup and revokes by the
		// domain-qualified name directly.
		username = addDomain(username);
		apiKeyService.revokeApiKey(username);
	}

	private String addDomain(String username) {
		// Any "@" counts as a domain already present; a null username throws NullPointerException.
		if (username.contains("@")) {
			return username;
		}
		return username + "@" + systemParameter.getString(SystemParameters.DEFAULT_LOGIN_DOMAIN);
	}
}
