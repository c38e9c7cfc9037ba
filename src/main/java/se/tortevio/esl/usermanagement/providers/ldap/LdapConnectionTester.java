/*
 * Checks an LDAP configuration in three steps and reports the first one that fails. It opens a
 * context with the configured settings, then searches under the user prefix, then under the group
 * prefix, both matching objectClass group. Each failure is logged at debug level and mapped to its
 * own ConnectionStatus, so SUCCESS means all three passed. The configuration must be set before
 * testConnection, as ConnectionTesterFactory does.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ConnectionTester;

public class LdapConnectionTester extends LdapContex implements ConnectionTester {

	private static final Logger log = LogManager.getLogger(LdapConnectionTester.class);

	@Override
	public ConnectionStatus testConnection() {
		DirContext ctx;
		try {
			ctx = getContext();
		} catch (NamingException e) {
			log.debug("L45456 : Connection to LDAP server failed.", e);
			return ConnectionStatus.CONNECTION_ERROR;
		}

		try {
			ctx.search(configuration.getUserPrefix(), new BasicAttributes("objectClass", "group"));
		} catch (NamingException e) {
			log.debug("L45457 : Invalid user prefix,", e);
			return ConnectionStatus.UNKNOWN_USER_PREFIX;
		}

		try {
			ctx.search(configuration.getGroupPrefix(), new BasicAttributes("objectClass", "group"));
		} catch (NamingException e) {
			log.debug("L45465 : Invalid group prefix,", e);
			return ConnectionStatus.UNKNOWN_GROUP_PREFIX;
		}

		return ConnectionStatus.SUCCESS;
	}
}
