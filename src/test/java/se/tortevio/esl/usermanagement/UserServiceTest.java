/*
 * Exercises the local user store end to end through UserService and checks stored hashes directly
 * in um_user over JDBC. Each test makes its own user with a random name, so the tests share no
 * state. They cover login and password change, the upgrade of a legacy SHA hash on its first good
 * login, lockout on the tenth failure, and the reset of the failure count by a good login. They
 * also cover one-time login tokens, the default login domain and disabled users.
 */
package se.tortevio.esl.usermanagement;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.security.authentication.LockedException;

import se.tortevio.RunningServer;
import se.tortevio.esl.usermanagement.models.User;

/** Local users: created with a BCrypt hash, logged in, locked out after repeated failures. */
public class UserServiceTest {

  /**
   * Read once per test instance, as JUnit builds a new instance for each test method.
   */
  private final UserService users = RunningServer.bean(UserService.class);

  /**
   * Creates a user named t plus the first eight characters of a random UUID and returns the
   * username as stored, which the service extends with a domain suffix.
   */
  private String newUser(String password) {
    User user = new User();
    user.setUsername("t" + UUID.randomUUID().toString().substring(0, 8));
    user.setName("Test user");
    user.setGroups(new ArrayList<>());
    return users.createUser(user, password).getUsername();
  }

  @Test
  public void localUserLogsInWithItsPasswordOnlyAndCanChangeIt() throws Exception {
    String username = newUser("secret-1");
    assertThat(username).endsWith("@pricer.local");
    // A stored hash of hashV2: followed by $2 is a BCrypt hash.
    assertThat(storedHash(username)).startsWith("hashV2:$2");

    assertThat(users.authenticateUser(username, "secret-1")).hasValueSatisfying(u -> assertThat(u.getUsername()).isEqualTo(username));
    assertThat(users.authenticateUser(username, "secret-2")).isEmpty();
    assertThat(users.isAuthorized(username, "secret-1")).isTrue();

    users.changeUserPassword(username, "secret-2");
    assertThat(users.authenticateUser(username, "secret-1")).isEmpty();
    assertThat(users.authenticateUser(username, "secret-2")).isPresent();

    users.deleteUser(username);
    assertThat(users.getUser(username)).isEmpty();
    assertThat(users.authenticateUser(username, "secret-2")).isEmpty();
  }

  @Test
  public void aUserChangesItsPasswordByGivingTheOldOne() throws Exception {
    String username = newUser("old-pw");
    users.changeUserPassword(username, "old-pw", "new-pw");
    assertThat(users.authenticateUser(username, "new-pw")).isPresent();
    assertThat(users.authenticateUser(username, "old-pw")).isEmpty();
  }

  @Test
  public void aLegacySha1HashIsVerifiedAndUpgradedToBcrypt() throws Exception {
    String username = newUser("first");
    String sha1 = Base64.encodeBase64String(MessageDigest.getInstance("SHA").digest("old-pass".getBytes(StandardCharsets.UTF_8)));
    // Overwrites the BCrypt hash with an unsalted Base64 SHA digest so that the next login takes
    // the legacy path.
    sql("UPDATE um_user SET PASSWORD_HASH=? WHERE USERNAME=?", sha1, username);

    assertThat(users.authenticateUser(username, "wrong")).isEmpty();
    // A failed login leaves the legacy hash as it was; only a good one rewrites it.
    assertThat(storedHash(username)).isEqualTo(sha1);
    assertThat(users.authenticateUser(username, "old-pass")).isPresent();
    assertThat(storedHash(username)).startsWith("hashV2:");
    // A second login shows that the upgraded hash verifies the same password.
    assertThat(users.authenticateUser(username, "old-pass")).isPresent();
  }

  @Test
  public void tenFailedLoginsLockTheUserOutEvenForTheRightPassword() throws Exception {
    String username = newUser("right");
    // i runs from 1 to 9, so this gives nine failures; the tenth attempt below is the one that
    // locks.
    for (int i = 1; i < 10; i++) {
      assertThat(users.authenticateUser(username, "wrong")).isEmpty();
    }
    assertThat(RunningServer.bean(UserLockoutService.class).isLockedOut(username)).isFalse();

    assertThatThrownBy(() -> users.authenticateUser(username, "wrong")).isInstanceOf(LockedException.class);
    assertThat(RunningServer.bean(UserLockoutService.class).isLockedOut(username)).isTrue();
    // Once the user is locked, even the right password is refused with an exception rather than an
    // empty result.
    assertThatThrownBy(() -> users.authenticateUser(username, "right")).isInstanceOf(LockedException.class);
  }

  @Test
  public void aSuccessfulLoginResetsTheFailureCount() throws Exception {
    String username = newUser("right");
    for (int i = 1; i < 10; i++) {
      users.authenticateUser(username, "wrong");
    }
    // Nine failures and then a success. If the count were kept, the next nine failures would reach
    // ten and throw instead of returning empty.
    assertThat(users.authenticateUser(username, "right")).isPresent();
    for (int i = 1; i < 10; i++) {
      assertThat(users.authenticateUser(username, "wrong")).isEmpty();
    }
  }

  @Test
  public void loginTokensAndDisabledAndForeignDomainUsers() throws Exception {
    String username = newUser("pw");
    String token = users.createLoginToken(username);
    // The token is passed in the password field with a loginToken: prefix, and a token login
    // yields a user with no password hash.
    assertThat(users.authenticateUser(username, "loginToken:" + token)).hasValueSatisfying(u -> assertThat(u.getPasswordHash()).isEmpty());
    assertThat(users.authenticateUser(username, "loginToken:" + token + "x")).isEmpty();
    // A token made for one user is refused for another user.
    assertThat(users.authenticateUser(newUser("pw"), "loginToken:" + token)).isEmpty();

    // A bare name gets the default login domain, which is not the local users' domain.
    assertThat(users.authenticateUser(username.substring(0, username.indexOf('@')), "pw")).isEmpty();

    User user = users.getUser(username).get();
    user.setDisabled(true);
    users.updateUser(user);
    // A disabled user still authenticates, but isAuthorized and getUserChallenge both refuse it.
    assertThat(users.authenticateUser(username, "pw")).isPresent();
    assertThat(users.isAuthorized(username, "pw")).isFalse();
    assertThat(users.getUserChallenge(username, "any")).isNull();
  }

  private static String storedHash(String username) throws Exception {
    try (Connection con = RunningServer.bean(DataSource.class).getConnection();
        PreparedStatement st = con.prepareStatement("SELECT PASSWORD_HASH FROM um_user WHERE USERNAME=?")) {
      st.setString(1, username);
      try (ResultSet rs = st.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /**
   * Binds every value as a string to the placeholders in order and runs the statement as an
   * update.
   */
  private static void sql(String sql, String... values) throws Exception {
    try (Connection con = RunningServer.bean(DataSource.class).getConnection();
        PreparedStatement st = con.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        st.setString(i + 1, values[i]);
      }
      st.executeUpdate();
    }
  }
}
