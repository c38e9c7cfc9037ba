package se.tortevio.stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Stand-in for the store's directory server (an Active Directory) behind the LDAP login providers:
 * UnboundID's in-memory directory server, loaded from an LDIF file (stubs/ldap/directory.ldif).
 * Schema checking is off, since the providers read directory attributes (sAMAccountName, memberOf,
 * name, objectClass user and group) that the standard schema lacks. As the directory does, a simple
 * bind by a name that is not a DN binds as the entry with that cn: the providers check a password
 * by binding with the user's cn.
 *
 * Start: java ... se.tortevio.stubs.LdapStandIn [port [ldif file]]
 */
public final class LdapStandIn {

	public static final String BASE_DN = "dc=tortevio,dc=test";

	private LdapStandIn() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 41601;
		InMemoryDirectoryServer server = start(port, args.length > 1 ? args[1] : "stubs/ldap/directory.ldif");
		System.out.println("LDAP stand-in on ldap://127.0.0.1:" + server.getListenPort() + ", base " + BASE_DN);
		Thread.currentThread().join();
	}

	public static InMemoryDirectoryServer start(int port, String ldifFile) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws com.unboundid.ldap.sdk.LDAPException {
				SimpleBindRequest bind = request.getRequest();
				if (!bind.getBindDN().isEmpty() && !DN.isValidDN(bind.getBindDN())) {
					SearchResultEntry entry = server[0].searchForEntry(BASE_DN, SearchScope.SUB,
							Filter.createEqualityFilter("cn", bind.getBindDN()));
					if (entry != null) {
						request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
					}
				}
			}
		});
		server[0] = new InMemoryDirectoryServer(config);
		server[0].importFromLDIF(true, ldifFile);
		server[0].startListening();
		return server[0];
	}
}
