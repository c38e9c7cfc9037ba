/*
 * Checks the licence service of the running server while no licence is stored. One test rebuilds
 * the licence and checks the default's features and the unlicensed alert. The other feeds keys
 * that cannot be read and checks that nothing changes. Both count calls to a listener added to the
 * service to see whether a licence change was announced.
 */
package se.tortevio.license;

import static org.assertj.core.api.Assertions.assertThat;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.esl.server.ServerAlertServiceInternal;

/**
 * With no licence stored the server runs on the unlicensed default licence; keys it cannot read are
 * refused and leave that default in force.
 */
public class LicenseServiceTest {

  /**
   * The service bean both tests use, fetched when the test instance is made.
   */
  private final LicenseServiceInternal licenses = RunningServer.bean(LicenseServiceInternal.class);

  @Test
  public void nightlyRebuildKeepsTheUnlicensedDefaultAndTellsTheListeners() {
    AtomicInteger told = new AtomicInteger();
    // The listener is added before the rebuild, and the rebuild must call it exactly once.
    licenses.addListener(told::incrementAndGet);

    licenses.rebuildLicense();

    assertThat(told.get()).isEqualTo(1);
    // The only active key has a negative id, which is how the test tells the default apart from a
    // stored licence.
    assertThat(licenses.getAllActiveLicenseKeys()).singleElement()
        .satisfies(key -> assertThat(key.getLicenseId()).isNegative());
    assertThat(licenses.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7)).isFalse();
    assertThat(licenses.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0)).isFalse();
    assertThat(licenses.hasFeature(LicenseFeature.FEATURE_EXTENDED_FUNCTIONALITY)).isFalse();
    // The default carries an update speed value of 50.
    assertThat(licenses.getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED)).isEqualTo(50L);
    assertThat(licenses.hasFeature(LicenseFeature.FEATURE_BASE_STATIONS)).isTrue();
    assertThat(RunningServer.bean(ServerAlertServiceInternal.class).getServerAlerts())
        .anyMatch(alert -> "alert.license.unlicensed".equals(alert.getAlertDescription().getMessage()));
  }

  @Test
  public void keysThatCannotBeReadAreRefusedAndNothingIsStored() {
    // 700 random bytes, Base64-encoded below, give a key that is valid text but cannot be read as
    // a licence.
    byte[] random = new byte[700];
    new SecureRandom().nextBytes(random);
    AtomicInteger told = new AtomicInteger();
    licenses.addListener(told::incrementAndGet);

    // A null key is answered with INVALID_LICENSE rather than an exception.
    assertThat(licenses.addLicense(null)).isEqualTo(LicenseAddResponse.INVALID_LICENSE);
    // Without the vendor's decryption key in the build, reading a key fails with an exception.
    assertThat(refused(Base64.encodeBase64String(random))).isTrue();
    assertThat(refused("not a licence")).isTrue();

    // No refused key may reach the listener or the invalid-key list, and the default stays the
    // single active key.
    assertThat(told.get()).isZero();
    assertThat(licenses.getAllInvalidLicenseKeys()).isEmpty();
    assertThat(licenses.getAllActiveLicenseKeys()).singleElement()
        .satisfies(key -> assertThat(key.getLicenseId()).isNegative());
  }

  /**
   * Counts a key as refused when addLicense answers anything but SUCCESS or throws a
   * RuntimeException.
   */
  private boolean refused(String key) {
    try {
      return licenses.addLicense(key) != LicenseAddResponse.SUCCESS;
    } catch (RuntimeException e) {
      return true;
    }
  }
}
