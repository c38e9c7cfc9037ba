/*
 * Looks up and authenticates users in an LDAP directory for one configured domain and keeps their
 * language and start-page settings in a local repository. The username-based methods first check
 * that the part after "@" matches the configured domain, ignoring case. If it does not, they
 * return empty or the user unchanged, so instances for different domains can sit side by side.
 * Lookups open a context with the configured settings and search the user-prefix subtree by
 * samaccountname. getUsers turns the results into LdapUser objects, mapping memberOf groups to
 * local groups and merging stored settings.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.InternalAuthenticationServiceException;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.LdapUser;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.usermanagement.providers.LocalGroupProvider;
import se.tortevio.esl.usermanagement.providers.UserProvider;
import se.tortevio.jpa.entity.usermanagement.ExternalUserSettingsEntity;
import se.tortevio.jpa.repositories.usermanagement.ExternalUserSettingsRepository;

public class LdapUserProvider extends LdapContex implements UserProvider {

	private static final Logger log = LogManager.getLogger(LdapUserProvider.class);

	@Override
	public Optional<User> authenticate(String username, String password) {
		// Blank credentials are rejected before any directory call, so an empty password never
		// reaches the bind.
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
			return Optional.empty();
		}

		if (!configuration.getDomain().equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
			return Optional.empty();
		}

		username = username.substring(0, username.indexOf("@"));

		DirContext ctx;
		Optional<LdapUser> user;

		try {
			// The lookup uses the configured context, and a failure here is thrown as
			// InternalAuthenticationServiceException instead of being treated as a bad login.
			ctx = getContext();
			user = getUserInternal(username, ctx);
			ctx.close();
		} catch (NamingException e) {
			log.error("L45436 : Failed to get user from LDAP for domain " + configuration.getDomain());
			throw new InternalAuthenticationServiceException("Failed to get user from LDAP.", e);
		}

		if (!user.isPresent()) {
			return Optional.empty();
		}

		try {
			// Binding with the found user's cn and the given password is what verifies the
			// password; the result of the repeated search is ignored.
			ctx = getContext(user.get().getCn(), password);
			getUserInternal(username, ctx);

			ctx.close();
		} catch (NamingException e) {
			// Incorrect password
			return Optional.empty();
		}
		
		if (user.isPresent()) {
			return Optional.of(user.get());
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Optional<User> findByUsername(String username) {
		// Unlike authenticate, a directory failure here is logged and reported as no user.
		if (!configuration.getDomain().equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
			return Optional.empty();
		}

		username = username.substring(0, username.indexOf("@"));

		DirContext ctx;
		Optional<LdapUser> user;

		try {
			ctx = getContext();
			user = getUserInternal(username, ctx);

			ctx.close();
		} catch (NamingException e) {
			log.error("L45435 : Failed to load user from LDAP for domain " + configuration.getDomain(), e);
			return Optional.empty();
		}
		
		if (user.isPresent()) {
			return Optional.of(user.get());
		} else {
			return Optional.empty();
		}
	}

	/**
	 * When several entries share the samaccountname only the first is returned; the cast holds
	 * because getUsers builds only LdapUser objects.
	 */
	private Optional<LdapUser> getUserInternal(String username, DirContext ctx) throws NamingException {
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The username is passed as a filter argument so that it gets escaped
		NamingEnumeration<SearchResult> list = ctx.search(configuration.getUserPrefix(),
				"(samaccountname={0})", new Object[] { username }, ctls);

		List<User> users = getUsers(list);
		list.close();

		if (users.isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.of((LdapUser) users.get(0));
		}
	}
	
	@Override
	public List<User> findAllUsers() {
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			DirContext ctx = getContext();
			// Lists every object of class user under the user prefix with no domain filter, and
			// returns an empty list on failure.
			NamingEnumeration<SearchResult> list = ctx.search(configuration.getUserPrefix(), "(objectClass=user)",
					ctls);

			List<User> users = getUsers(list);

			list.close();
			ctx.close();
			return users;
		} catch (NamingException e) {
			log.error("L45433 : Failed to contact LDAP server for domain " + configuration.getDomain(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public User updateUser(User user) {
		String username = user.getUsername();
		
		// Users of other domains pass through unchanged, so the next provider in UserServiceImpl's
		// chain can handle them.
		if (!configuration.getDomain().equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
			return user;
		}

		// The settings service is fetched from the application context on each call, and existing
		// rows are deleted before one new row is saved.
		ExternalUserSettingsService userSettingsService = PricerApplicationContextHolder.getBean(ExternalUserSettingsService.class);
		userSettingsService.deleteByUsername(username);
		userSettingsService.save(username, user.getLanguage(), user.getStartPage());
		
		return user;
	}

	// Converts the result of the LDAP-search into a list of users
	@SuppressWarnings("unchecked")
	private List<User> getUsers(NamingEnumeration<SearchResult> list) throws NamingException {
		List<User> users = new ArrayList<>();

		LocalGroupProvider localGroupProvider = PricerApplicationContextHolder.getBean(LocalGroupProvider.class);
		ExternalUserSettingsRepository userSettingsRepository = PricerApplicationContextHolder.getBean(ExternalUserSettingsRepository.class);
		
		while (list.hasMore()) {
			SearchResult next = list.next();

			// cn, samaccountname and name must be present on every result, while department, mail
			// and telephoneNumber become null when missing.
			String cn = (String) next.getAttributes().get("cn").get();
			String username = next.getAttributes().get("samaccountname").get() + "@" + configuration.getDomain();
			String name = (String) next.getAttributes().get("name").get();
			Attribute departmentAttribute = next.getAttributes().get("department");
			String department = departmentAttribute == null ? null : (String) departmentAttribute.get();
			Attribute mailAttribute = next.getAttributes().get("mail");
			String mail = mailAttribute == null ? null : (String) mailAttribute.get();
			Attribute phoneAttribute = next.getAttributes().get("telephoneNumber");
			String phone = phoneAttribute == null ? null : (String) phoneAttribute.get();

			
			Attribute memberOfAttribute = next.getAttributes().get("memberOf");
			List<String> ldapGroups = new ArrayList<>();
			
			if (memberOfAttribute != null) {
				NamingEnumeration<?> enumeration = memberOfAttribute.getAll();
	
				while (enumeration.hasMore()) {
					ldapGroups.add((String) enumeration.next());
				}
			}
			
			// One memberOf value may map to several local groups; nulls are dropped and the Set
			// removes duplicates, so the resulting list order is unspecified.
			Set<Group> groups = ldapGroups.stream()
					.map(localGroupProvider::findLocalGroups)
					.flatMap(Collection::stream)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());
			
			//TODO: Change this to something reasonable
			String language = "C";
			String startPage = null;
			
			// Stored settings override the defaults field by field, and a null stored value keeps
			// the default "C" language or the null start page.
			ExternalUserSettingsEntity userSettings = userSettingsRepository.findByUsername(username);
			
			if (userSettings != null) {
				if (userSettings.getLanguage() != null) {
					language = userSettings.getLanguage();
				}
				if (userSettings.getStartPage() != null) {
					startPage = userSettings.getStartPage();
				}
			}

			//TODO: Change false to something sensible
			users.add(new LdapUser(cn, username, name, department, mail, phone, language, startPage, false, "", new ArrayList<>(groups)));
		}

		return users;
	}
}
