/*
 * Starts one SSH server per class through PosterSshStandIn, with a temporary directory as its file
 * root. It listens on port 22 of a random 127.16.x.y address, and each test registers a poster at
 * that address. The poster service then upgrades, reconfigures or reboots that poster, and the
 * test checks the commands and files the SSH server receives. The server writes each command it
 * runs to commands.log under the root. clearRecord deletes that log before each test, and record
 * polls it because the service returns before the poster is done. Every test deletes its poster in
 * finally.
 */
package se.tortevio.poster;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterNetworkConfiguration;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.stubs.PosterSshStandIn;

/**
 * A poster's firmware upgrade, network configuration and reboot reach the poster over SSH.
 * The server uses port 22 of the poster's address, so the poster stand-in listens on port 22 of a
 * free loopback address.
 */
public class PosterDeviceTest {

  /**
   * Archive name expected both under the local HexFiles folder and in the upload path; the
   * uploaded copy is compared byte for byte with the local one.
   */
  private static final String FIRMWARE = "PricePoster_9501000010.tar.gz";
  /**
   * Files the server receives land below this directory, e.g. tmp/upgrade/<firmware> and
   * etc/network/interfaces.
   */
  private static Path root;
  /**
   * Stays null until a start succeeds, which is what ends the retry loop in startPoster.
   */
  private static SshServer poster;
  /**
   * The address the SSH server listens on; newPoster stores it as the poster's IP so the service
   * connects here.
   */
  private static String address;

  private final PosterConfigurationServiceInternal service = RunningServer.bean(PosterConfigurationServiceInternal.class);

  @BeforeClass
  public static void startPoster() throws Exception {
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    root = Files.createTempDirectory("poster");
    Random random = new Random();
    // Tries random addresses until one binds; the last octet is 1 to 254, e.g. draws 7 and 41 give
    // 127.16.7.42. After 21 failed attempts (i from 0 to 20) the last IOException is thrown.
    for (int i = 0; poster == null; i++) {
      address = "127.16." + random.nextInt(256) + "." + (1 + random.nextInt(254));
      try {
        // The login is read from the server's own system parameters, so the service's SSH login is
        // accepted.
        poster = PosterSshStandIn.start(address, 22, root, parameters.getString(SystemParameters.POSTER_USERNAME),
            parameters.getString(SystemParameters.POSTER_PASSWORD));
      } catch (IOException e) {
        if (i == 20) {
          throw e;
        }
      }
    }
  }

  @AfterClass
  public static void stopPoster() throws Exception {
    poster.stop();
  }

  @Before
  public void clearRecord() throws Exception {
    Files.deleteIfExists(root.resolve("commands.log"));
  }

  private static ValidESLBarcode newPoster(String version) throws Exception {
    // Id is "P", twelve nanoTime digits and the suffix "9501", the poster driver type the network
    // test confirms is installed.
    ValidESLBarcode hwid = new ValidESLBarcode("P" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "9501");
    // The version given here decides the path: "0.5" leads to an upgrade on update, while "2.0" is
    // used where no upgrade is wanted.
    RunningServer.bean(PosterConfigurationServiceInternal.class).createPoster(new PosterConfiguration(hwid.getBarcode(), address, version));
    return hwid;
  }

  /** The commands the poster has recorded, once the last one expected is there (the server does not wait for it). */
  private static List<String> record(String last) throws Exception {
    // Polls up to 50 times at 100 ms, about five seconds, until the log holds the line `last`. It
    // then returns whatever is there, or an empty list when no log exists, so the assertion shows
    // what arrived.
    Path log = root.resolve("commands.log");
    for (int i = 0; i < 50 && !(Files.exists(log) && Files.readAllLines(log).contains(last)); i++) {
      Thread.sleep(100);
    }
    return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
  }

  @Test
  public void aPosterBelowThePackagedFirmwareIsUpgraded() throws Exception {
    ValidESLBarcode hwid = newPoster("0.5");
    try {
      // Updating the stored record unchanged is enough to start the upgrade, since its version is
      // below the packaged firmware.
      service.updatePoster(service.getPosterConfiguration(hwid), false);

      Path firmware = Paths.get("HexFiles", FIRMWARE);
      // The exact order: clear the upgrade directory, upload by SFTP, unpack, run the upgrade
      // script, reboot; the size in the upload line comes from the local file.
      assertThat(record("sudo reboot")).containsExactly("rm -r -f /tmp/upgrade",
          "sftp put /tmp/upgrade/" + FIRMWARE + " (" + Files.size(firmware) + " bytes)",
          "tar -C /tmp/upgrade/ -xzvf /tmp/upgrade/" + FIRMWARE, "sudo /tmp/upgrade/upgradeScript.sh", "sudo reboot");
      assertThat(root.resolve("tmp/upgrade/" + FIRMWARE)).hasSameBinaryContentAs(firmware);
    } finally {
      service.deletePoster(hwid);
    }
  }

  @Test
  public void aStaticNetworkConfigurationIsInstalledAndThePosterRebooted() throws Exception {
    ValidESLBarcode hwid = newPoster("2.0");
    try {
      assertThat(RunningServer.bean(PricerLabelValidationService.class).validateDeviceType(hwid)).as("the poster driver type 9501 is installed").isTrue();
      service.configureNetwork(hwid, new PosterNetworkConfiguration(false, false, null, "", "", "", "10.1.2.3", "255.255.255.0", "", "10.1.2.1"));

      List<String> record = record("sudo reboot");
      // Read only after record has seen the reboot, which follows the copy, so the file is
      // complete.
      String interfaces = new String(Files.readAllBytes(root.resolve("etc/network/interfaces")));
      assertThat(interfaces).contains("iface eth0 inet static", "address 10.1.2.3", "netmask 255.255.255.0",
          "#        gateway", "dns-nameservers 10.1.2.1");
      // The file arrives by scp in /tmp, is copied into /etc/network with sudo, and only then is
      // the poster rebooted.
      assertThat(record).containsExactly("scp received /tmp/interfaces (" + interfaces.length() + " bytes)",
          "sudo cp /tmp/interfaces /etc/network", "sudo reboot");

      // The log is cleared so the check below sees the reboot request alone, not the one from the
      // network change.
      Files.delete(root.resolve("commands.log"));
      service.rebootPoster(hwid);
      assertThat(record("sudo reboot")).containsExactly("sudo reboot");
    } finally {
      service.deletePoster(hwid);
    }
  }
}
