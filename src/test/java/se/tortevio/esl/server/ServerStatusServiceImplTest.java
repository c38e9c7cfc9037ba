/*
 * Checks a running server's health, version and basic status against the test database. A level-0
 * liveness check passes, and resolving level 1 is refused. The reported database version contains
 * the text the database returns for SELECT VERSION(), and the build number matches the parsed
 * server version. The basestation total equals a direct row count, and the ESL total equals the
 * count of the linked-label subset.
 */
package se.tortevio.esl.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.general.BasicServerStatus;
import se.tortevio.basesupport.pojo.general.SystemVersion;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * Health, version and basic status as the APIs (isAlive, getSystemVersion,
 * getBasicServerStatus) and the UI read them.
 */
public class ServerStatusServiceImplTest {

  @Test
  public void reportsAliveVersionAndBasicStatus() throws Exception {
    PublicServicesImpl services = RunningServer.bean(PublicServicesImpl.class);
    assertThat(services.getServerStatusService().isAlive(ServerStatusCheckLevel.resolve(0))).isTrue();
    // resolve(1) must fail with IllegalArgumentException on its own, before any service is
    // reached.
    assertThatThrownBy(() -> ServerStatusCheckLevel.resolve(1)).isInstanceOf(IllegalArgumentException.class);

    SystemVersion version = RunningServer.bean(VersionUtilInternal.class).getSystemVersion();
    assertThat(version.getDbVersion()).contains(TestDb.value("SELECT VERSION()"));
    assertThat(version.getBuildNumber()).isEqualTo(VersionParser.getServerVersion().getBuildNumber());

    BasicServerStatus status = services.getBasicServerStatusService().getBasicServerStatus();
    // TestDb returns the count as text, so the numeric total is turned into a string before the
    // two are compared.
    assertThat(String.valueOf(status.getTotalNumBasestations())).isEqualTo(TestDb.value("SELECT COUNT(*) FROM basestation"));
    assertThat(status.getTotalNumESLs()).isEqualTo(services.getEslSubsetService().getNof(ESLSubset.ALL_LINKED));
  }
}
