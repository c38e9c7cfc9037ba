/*
 * Builds JNDI LDAP contexts with simple authentication from the set LdapConfiguration, bound
 * either with its stored account or with a given principal; setConfiguration must be called before
 * either getContext.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Opens directory contexts for one LDAP configuration.
 */
public abstract class LdapContex {

	protected LdapConfiguration configuration;

	/**
	 * Defaults to the InitialDirContext(Hashtable) constructor; setDirContextFactory swaps it, for
	 * example for a stub.
	 */
	private DirContextFactory dirContextFactory = InitialDirContext::new;

	public void setConfiguration(LdapConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setDirContextFactory(DirContextFactory dirContextFactory) {
		this.dirContextFactory = dirContextFactory;
	}

	/** A context bound with the configured account. */
	protected DirContext getContext() throws NamingException {
		return getContext(configuration.getUsername(), configuration.getPassword());
	}

	/** A context bound as the given principal, with simple authentication. */
	protected DirContext getContext(String principal, String password) throws NamingException {
		// Hashtable rejects null values, so a null url, principal or password throws
		// NullPointerException before any connection is tried.
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, configuration.getUrl());
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, principal);
		environment.put(Context.SECURITY_CREDENTIALS, password);
		// The configuration is read on every call, so a later setConfiguration affects only
		// contexts created afterwards.
		return dirContextFactory.createContext(environment);
	}
}
