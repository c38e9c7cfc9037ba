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

/**
 * The web UI counts the browsers that use it for the usage statistics; the counts are kept on disk
 * until a submission is accepted. (The submission itself needs the vendor's statistics key, which
 * the build does not hold.)
 */
public class StatisticsServiceTest {

  @Test
  public void browserVisitsAreCountedPerUserAgentAndKeptOnDisk() throws Exception {
    StatisticsService statistics = RunningServer.bean(StatisticsService.class);
    String agent = "TestBrowser/" + UUID.randomUUID();

    statistics.logBrowserInfo(agent);
    statistics.logBrowserInfo(agent);
    statistics.logBrowserInfo(agent + "-other");

    List<Map<String, Object>> stored = new ObjectMapper().readValue(new File("data/statistics/browsers.dat"),
        new TypeReference<List<Map<String, Object>>>() {
        });
    assertThat(stored).anyMatch(b -> agent.equals(b.get("browser")) && Integer.valueOf(2).equals(b.get("count")));
    assertThat(stored).anyMatch(b -> (agent + "-other").equals(b.get("browser")) && Integer.valueOf(1).equals(b.get("count")));
  }
}
