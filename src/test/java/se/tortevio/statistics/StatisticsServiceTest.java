/*
 * StatisticsService counts logBrowserInfo calls per user agent in data/statistics/browsers.dat, a
 * JSON list of entries with browser and count. The second test points the mailbox server parameter
 * at a local StatisticsMailboxStandIn, enables statistics and sets the last submit to 0 so a
 * submission is due. It checks that one message carrying the browser arrives, that both submit
 * timestamps advance, that the counts file is deleted, and that an immediate second call sends
 * nothing. The enabled flag and the mailbox address are restored in finally.
 */
package se.tortevio.statistics;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceDBManagerImpl;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.stubs.StatisticsMailboxStandIn;

/**
 * The web UI counts the browsers that use it for the usage statistics; the counts are kept on disk
 * until a submission is accepted. Due statistics go signed and encrypted to the mailbox stand-in.
 */
public class StatisticsServiceTest {

  @Test
  public void browserVisitsAreCountedPerUserAgentAndKeptOnDisk() throws Exception {
    StatisticsService statistics = RunningServer.bean(StatisticsService.class);
    // A random agent keeps counts left in the shared file by other runs from adding to this one.
    String agent = "TestBrowser/" + UUID.randomUUID();

    statistics.logBrowserInfo(agent);
    statistics.logBrowserInfo(agent);
    statistics.logBrowserInfo(agent + "-other");

    List<Map<String, Object>> stored = new ObjectMapper().readValue(new File("data/statistics/browsers.dat"),
        new TypeReference<List<Map<String, Object>>>() {
        });
    // Jackson reads small JSON numbers into a Map as Integer, so the count is compared with
    // Integer.valueOf(2).
    assertThat(stored).anyMatch(b -> agent.equals(b.get("browser")) && Integer.valueOf(2).equals(b.get("count")));
    assertThat(stored).anyMatch(b -> (agent + "-other").equals(b.get("browser")) && Integer.valueOf(1).equals(b.get("count")));
  }

  @Test
  public void dueStatisticsAreDecryptedAndAcceptedByTheMailboxWhichEndsTheInterval() throws Exception {
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    StatisticsServiceInternal statistics = RunningServer.bean(StatisticsServiceInternal.class);
    // Started with port 0; the port actually used is read back through getPort.
    StatisticsMailboxStandIn mailbox = StatisticsMailboxStandIn.start(0);
    String agent = "MailboxBrowser/" + UUID.randomUUID();
    long start = System.currentTimeMillis();
    // Other tests link labels of types that no device file describes, which no store holds and
    // the statistics cannot count.
    for (ValidESLBarcode linked : new ESLSubsetServiceDBManagerImpl().getSubset(null, ESLSubset.ALL_LINKED, false)) {
      if (RunningServer.bean(PricerLabelServiceInternal.class).getPricerLabel(linked) == null) {
        TestDb.update("DELETE FROM eclink WHERE LINPLIDREF = ?", linked.getPLId());
      }
    }
    parameters.update(SystemParameters.STATISTICS_MAILBOX_SERVER, "127.0.0.1:" + mailbox.getPort());
    parameters.update(SystemParameters.STATISTICS_ENABLED, "true");
    // A last submit of 0 makes the time since the last submission as long as possible, so the
    // first sendStatisticsIfNeeded call is due.
    parameters.update(SystemParameters.STATISTICS_LAST_SUBMIT, "0");
    try {
      statistics.logBrowserInfo(agent);
      statistics.sendStatisticsIfNeeded();
      assertThat(mailbox.received).hasSize(1);
      // Each received message is read as a JSON tree, and the agent is searched under version and
      // then browsers.
      assertThat(mailbox.received.get(0).path("version").path("browsers").findValuesAsText("browser")).contains(agent);
      assertThat(parameters.getLong(SystemParameters.STATISTICS_LAST_SUBMIT)).isGreaterThanOrEqualTo(start);
      assertThat(parameters.getLong(SystemParameters.STATISTICS_LAST_SUCCESSFUL_SUBMIT)).isGreaterThanOrEqualTo(start);
      // accepted counts are not kept for the next submission, which waits for the interval
      assertThat(new File("data/statistics/browsers.dat")).doesNotExist();
      // A second call right after the accepted one finds the interval not yet over, so the
      // received count stays at one.
      statistics.sendStatisticsIfNeeded();
      assertThat(mailbox.received).hasSize(1);
    } finally {
      mailbox.stop();
      // Only the enabled flag and the mailbox address are restored; the submit timestamps keep
      // this run's values.
      parameters.update(SystemParameters.STATISTICS_ENABLED, "false");
      parameters.update(SystemParameters.STATISTICS_MAILBOX_SERVER, SystemParameters.STATISTICS_MAILBOX_SERVER.getDefaultValue().toString());
    }
  }
}
