/*
 * Drives a full login through a directory. An in-memory LDAP server is loaded from an LDIF file,
 * and an um_configuration row naming its URL, reader account and user and group prefixes is
 * inserted before the server is first reached through RunningServer. A group mapped to one
 * directory group is then created. Logins are checked for a mapped user, an unmapped user and a
 * wrong password, and the connection test is run on the stored row. The finally block removes the
 * row and the group and stops the directory whatever fails.
 */
package se.tortevio.esl.usermanagement;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.stubs.LdapStandIn;

/**
 * A directory user logs in through the LDAP provider that AppConfig registers at start from
 * its um_configuration row, its groups are read, and the stored row passes the connection test.
 * Providers are registered only at start, so this test runs in a JVM of its own (pom.xml) and
 * stores the row before it starts the server.
 */
public class LdapLoginTest {

  private static final String MANAGERS = "cn=Store managers,ou=groups," + LdapStandIn.BASE_DN;

  @Test
  public void aDirectoryUserLogsInWithItsPasswordOnlyAndGetsTheGroupsMappedToItsDirectoryGroups() throws Exception {
    // Port 0 lets the directory pick a free port; the port it actually got is read back into the
    // URL below.
    InMemoryDirectoryServer ldap = LdapStandIn.start(0, System.getenv("PRICER_HOME") + "/stubs/ldap/directory.ldif");
    String configuration = "{\"domain\":\"tortevio.test\",\"url\":\"ldap://127.0.0.1:" + ldap.getListenPort()
        + "\",\"username\":\"cn=reader," + LdapStandIn.BASE_DN + "\",\"password\":\"reader-pw\",\"userPrefix\":\"ou=users,"
        + LdapStandIn.BASE_DN + "\",\"groupPrefix\":\"ou=groups," + LdapStandIn.BASE_DN + "\"}";
    new DBConfigController(); // the database settings, which the server reads again when it starts
    // The CONFIGURATION text is also the key used to delete this row again in the finally block.
    TestDb.update("INSERT INTO um_configuration (TYPE, CONFIGURATION) VALUES ('LDAP', ?)", configuration);
    // Declared outside the try so that cleanup deletes the group only if createGroup got that far.
    Group managers = null;
    try {
      UserService users = RunningServer.bean(UserService.class);
      GroupService groups = RunningServer.bean(GroupService.class);
      assertThat(groups.getAllExternalGroups()).containsExactlyInAnyOrder(new ExternalGroup(MANAGERS, "Store managers"),
          new ExternalGroup("cn=Staff,ou=groups," + LdapStandIn.BASE_DN, "Staff"));
      // nanoTime in the name keeps the group name distinct across runs.
      managers = groups.createGroup(new Group(null, "Managers " + System.nanoTime(), new ArrayList<>(), new ArrayList<>(),
          Collections.singletonList(new ExternalGroup(MANAGERS, "Store managers"))));
      String name = managers.getName();

      assertThat(users.authenticateUser("alice@tortevio.test", "alice-pw")).hasValueSatisfying(alice -> {
        assertThat(alice.getName()).isEqualTo("Alice Andersson");
        assertThat(alice.getEmail()).isEqualTo("alice@tortevio.test");
        assertThat(alice.getGroups()).extracting(Group::getName).containsExactly(name);
      });
      // Bob is in the directory but in no mapped group, so he logs in with an empty group list.
      assertThat(users.authenticateUser("bob@tortevio.test", "bob-pw")).hasValueSatisfying(bob -> assertThat(bob.getGroups()).isEmpty());
      assertThat(users.authenticateUser("alice@tortevio.test", "bob-pw")).isEmpty();

      DomainConfigurationService domains = RunningServer.bean(DomainConfigurationService.class);
      // The LDAP row is expected at index 1 of the list; the cast fails if another kind of
      // configuration sits there.
      LdapConfiguration stored = (LdapConfiguration) domains.getAllDomainConfigurations().get(1);
      assertThat(domains.testConnection(stored)).isEqualTo(ConnectionStatus.SUCCESS);
      // Only the local copy is changed, so the same connection now fails with the status for a
      // user prefix that does not exist.
      stored.setUserPrefix("ou=nobody," + LdapStandIn.BASE_DN);
      assertThat(domains.testConnection(stored)).isEqualTo(ConnectionStatus.UNKNOWN_USER_PREFIX);
    } finally {
      TestDb.update("DELETE FROM um_configuration WHERE CONFIGURATION = ?", configuration);
      if (managers != null) {
        RunningServer.bean(GroupService.class).deleteGroup(managers.getId());
      }
      ldap.shutDown(true);
    }
  }
}
