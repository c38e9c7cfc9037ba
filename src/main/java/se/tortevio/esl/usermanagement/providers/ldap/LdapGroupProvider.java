/*
 * Lists directory groups for the configured LDAP server. findAll searches the whole subtree under
 * the group prefix for objects of class group. getGroups then turns each result into an
 * ExternalGroup built from its full distinguished name and its name attribute. Any
 * NamingException, whether from connecting, searching or reading, is logged and yields an empty
 * list, so callers cannot tell an unreachable server from one that has no groups.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.providers.ExternalGroupProvider;

public class LdapGroupProvider extends LdapContex implements ExternalGroupProvider {

	private static final Logger log = LogManager.getLogger(LdapGroupProvider.class);

	@Override
	public List<ExternalGroup> findAll() {
		try {
			DirContext ctx = getContext();

			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> list = ctx.search(configuration.getGroupPrefix(), "(objectClass=group)",
					ctls);

			List<ExternalGroup> groups = getGroups(list);
			list.close();
			ctx.close();
			return groups;
		} catch (NamingException e) {
			log.error("L45437 : Failed to contact LDAP server.", e);
			return new ArrayList<>();
		}
	}

	// Converts the result of the LDAP-search into a list of groups
	@SuppressWarnings("unchecked")
	private List<ExternalGroup> getGroups(NamingEnumeration<SearchResult> list) throws NamingException {
		List<ExternalGroup> groups = new ArrayList<>();

		while (list.hasMore()) {
			SearchResult next = list.next();

			String dn = next.getNameInNamespace();
			// Each group entry must carry a name attribute, because get() is called on it
			// directly.
			String name = (String) next.getAttributes().get("name").get();

			groups.add(new ExternalGroup(dn, name));
		}

		return groups;
	}
}
