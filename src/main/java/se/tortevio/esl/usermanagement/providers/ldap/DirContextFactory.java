/*
 * Creates a JNDI directory context from an environment table, failing with NamingException.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public interface DirContextFactory {

	DirContext createContext(Hashtable<String, String> environment) throws NamingException;

}
