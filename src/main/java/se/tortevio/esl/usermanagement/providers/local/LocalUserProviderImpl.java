/*
 * Handles users whose username ends in "@" plus DOMAIN. It authenticates them against stored
 * hashes and creates, updates and deletes them in JPA repositories. Stored usernames carry the
 * domain, but hashes are always computed over the part before "@". Every injected
 * PasswordHashVerifier is tried in turn for login. A successful login against an older hash format
 * rewrites it with the single PasswordHashEncoder. Login outcomes are reported to
 * UserLockoutService.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.usermanagement.UserLockoutService;
import se.tortevio.esl.usermanagement.exception.InvalidUsernameException;
import se.tortevio.esl.usermanagement.exception.UserAlreadyExistsException;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.usermanagement.providers.LocalUserProvider;
import se.tortevio.jpa.entity.usermanagement.GroupEntity;
import se.tortevio.jpa.entity.usermanagement.UserEntity;
import se.tortevio.jpa.repositories.usermanagement.GroupRepository;
import se.tortevio.jpa.repositories.usermanagement.UserRepository;

@Component
public class LocalUserProviderImpl implements LocalUserProvider {

	public static final String DOMAIN = "pricer.local";

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private List<PasswordHashVerifier> passwordHashVerifiers;

	@Autowired
	private PasswordHashEncoder passwordHashEncoder;

	@Autowired
	private UserLockoutService userLockoutService;

	@Override
	@Transactional
	public Optional<User> authenticate(String username, String password) {
		// Compares the text after the first "@" with DOMAIN. A name with no "@" gives an index of
		// -1, so the whole name is compared. A foreign domain returns empty here, before any
		// lockout counting.
		if (!DOMAIN.equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
			return Optional.empty();
		}

		UserEntity userEntity = userRepository.findByUsername(username);
		if (userEntity != null) {
			boolean hashOk = false;
			for (PasswordHashVerifier verifier : passwordHashVerifiers) {
				// Each verifier claims hashes by prefix, so only matching formats are tried. A
				// non-matching verifier is skipped.
				if (!verifier.isCompatible(userEntity.getPasswordHash())) {
					continue;
				}
				// Uses the stored username, not the input, so the bare name matches the one
				// createUser hashed with.
				String usernameWithoutDomain = userEntity.getUsername().substring(0, userEntity.getUsername().indexOf("@"));
				if (verifier.verifyPasswordHash(usernameWithoutDomain, password, userEntity.getPasswordHash())) {
					// Upgrade to most recent password hash type if needed
					if (!passwordHashEncoder.isCompatible(userEntity.getPasswordHash())) {
						// The new hash is only set on the loaded entity inside this transaction.
						// No explicit save follows.
						String hash = passwordHashEncoder.encodePassword(usernameWithoutDomain, password);
						userEntity.setPasswordHash(hash);
					}
					hashOk = true;
					break;
				}
			}
			User user = userEntity.convertToModel(true);
			if (hashOk) {
				user.setPasswordHash(userEntity.getPasswordHash());
				userLockoutService.registerSuccessfulLogin(username);
				return Optional.of(user);
			}
		}
		// Reached for an unknown user or when no compatible verifier accepted the password. Both
		// count as one failure for the given name.
		userLockoutService.incrementFailureCount(username);
		return Optional.empty();
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<User> findByUsername(String username) {
		if (!DOMAIN.equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
			return Optional.empty();
		}

		// Lookup uses the full name including the domain, exactly as stored.
		UserEntity entity = userRepository.findByUsername(username);
		if (entity == null) {
			return Optional.empty();
		} else {
			return Optional.of(entity.convertToModel(true));
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<User> findAllUsers() {
		Iterable<UserEntity> entities = userRepository.findAll();
		List<User> users = StreamSupport.stream(entities.spliterator(), false)
				.map(userEntity -> userEntity.convertToModel(true))
				.collect(Collectors.toList());

		return users;
	}

	@Override
	@Transactional
	public User createUser(User user, String password) {
		user.setId(null);

		String username = user.getUsername();
		// Callers must pass the bare name. Given "name", the stored username becomes "name@" plus
		// DOMAIN.
		if (username.contains("@")) {
			throw new InvalidUsernameException("Username must not contain a domain name.");
		}
		user.setUsername(username + "@" + DOMAIN);

		if (userRepository.findByUsername(user.getUsername()) != null) {
			throw new UserAlreadyExistsException("User " + user.getUsername() + " already exists");
		}

		// Hashes the bare name, not the domain-qualified one, in line with authenticate and
		// changePassword.
		String passwordHash = passwordHashEncoder.encodePassword(username, password);

		UserEntity userEntity = userRepository.save(convertToUserEntity(user, passwordHash));

		// Set on the inverse side of the relationship, for consistency
		userEntity.getGroups().forEach(groupEntity -> groupEntity.getUsers().add(userEntity));

		return userEntity.convertToModel(true);
	}

	@Override
	@Transactional
	public void deleteUser(String username) {
		userRepository.deleteByUsername(username);
	}

	@Override
	@Transactional
	public User updateUser(User user) {
		// Users of other domains come back unchanged, with nothing written.
		if (!DOMAIN.equalsIgnoreCase(user.getUsername().substring(user.getUsername().indexOf('@') + 1))) {
			return user;
		}

		UserEntity oldUser = userRepository.findOne(user.getId());
		if (!user.getUsername().equals(oldUser.getUsername())) {
			throw new InvalidUsernameException("Username cannot be changed.");
		}

		// The stored hash is carried over, so this method can never change a password.
		UserEntity userEntity = userRepository.save(convertToUserEntity(user, oldUser.getPasswordHash()));
		return userEntity.convertToModel(true);
	}

	@Override
	@Transactional
	public void changePassword(User user, String newPassword) {
		UserEntity entity = userRepository.findOne(user.getId());
		// Takes the text before "@", so the user's username must contain one, as stored local
		// names do.
		String username = user.getUsername().substring(0, user.getUsername().indexOf('@'));
		String passwordHash = passwordHashEncoder.encodePassword(username, newPassword);
		entity.setPasswordHash(passwordHash);
	}

	private UserEntity convertToUserEntity(User user, String passwordHash) {
		// Groups without an id are dropped and the others are reloaded by id. Like the group-side
		// converter, it issues one query per group.
		Set<GroupEntity> groupEntities = user.getGroups()
				.stream()
				.filter(g -> g.getId() != null)
				.map(g -> groupRepository.findOne(g.getId()))
				.collect(Collectors.toSet());

		return new UserEntity(user.getId(),
				user.getUsername(),
				passwordHash,
				user.getName(),
				user.getDepartment(),
				user.getEmail(),
				user.getPhone(),
				user.getLanguage(),
				user.getStartPage(),
				user.isDisabled(),
				groupEntities);
	}

}
