/*
 * Drives AlertDataCollector directly. collect writes the PL label counts into the server status
 * service and runs the collector once, and the tests then look for FailESL and ESLRoamingLevel
 * alerts of a given severity. The five counts are saved before each test and written back
 * afterwards.
 */
package se.tortevio.esl.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * The alert collector of the Default scheduler raises and clears the ESL alerts from the label counts.
 */
public class AlertDataCollectorTest {

  /**
   * The PL status keys that collect overwrites and the before and after methods save and restore.
   */
  private static final ServerStatusKey[] COUNTS = { ServerStatusKey.STATE_OK, ServerStatusKey.STATE_WFU,
      ServerStatusKey.STATE_ROAMING, ServerStatusKey.STATE_FAIL, ServerStatusKey.NUM_IR_KEYS };

  /**
   * Values are kept as the Object that getValue returns, so they are written back unchanged.
   */
  private final Map<ServerStatusKey, Object> saved = new EnumMap<>(ServerStatusKey.class);
  private ServerStatusServiceInternal status;
  private ServerAlertServiceInternal alerts;

  @Before
  public void saveCounts() {
    status = RunningServer.bean(ServerStatusServiceInternal.class);
    alerts = RunningServer.bean(ServerAlertServiceInternal.class);
    for (ServerStatusKey key : COUNTS) {
      saved.put(key, status.getValue(ServerStatusSubsystem.PL, key));
    }
  }

  @After
  public void restoreCounts() throws Exception {
    saved.forEach((key, value) -> status.setValue(ServerStatusSubsystem.PL, key, value));
    // Runs the collector again so the alerts follow the restored counts.
    new AlertDataCollector().execute(null);
  }

  /**
   * WFU and IR key counts are always set to 0, so only ok, roaming and failed vary.
   */
  private void collect(long ok, long roaming, long failed) throws Exception {
    status.setValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_OK, ok);
    status.setValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_WFU, 0L);
    status.setValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_ROAMING, roaming);
    status.setValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_FAIL, failed);
    status.setValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS, 0L);
    new AlertDataCollector().execute(null);
  }

  private Predicate<ServerAlert> alert(AlertName name, AlertSeverity severity) {
    // Name and severity are compared with ==, as enum constants.
    return a -> a.getName() == name && a.getSeverity() == severity;
  }

  @Test
  public void failedLabelsRaiseTheFailAlertUntilNoneIsLeft() throws Exception {
    // One failed label out of 100 raises FailESL at ERROR; none left clears it.
    collect(99, 0, 1);
    assertThat(alerts.getServerAlerts()).anyMatch(alert(AlertName.FailESL, AlertSeverity.ERROR));
    collect(100, 0, 0);
    assertThat(alerts.getServerAlerts()).noneMatch(alert(AlertName.FailESL, AlertSeverity.ERROR));
  }

  @Test
  public void roamingAboveTwoPercentWarnsAboveFivePercentIsAnErrorAndBelowClears() throws Exception {
    // A raised roaming alert keeps its severity until it is cleared, so each level starts from none.
    collect(100, 0, 0);
    // Three roaming labels out of 100 counted, 3%, raise a WARNING.
    collect(97, 3, 0);
    assertThat(alerts.getServerAlerts()).anyMatch(alert(AlertName.ESLRoamingLevel, AlertSeverity.WARNING));
    // Two of 100 is exactly 2%, not above it, so the alert is cleared.
    collect(98, 2, 0);
    assertThat(alerts.getServerAlerts()).noneMatch(a -> a.getName() == AlertName.ESLRoamingLevel);
    // Ten of 100, 10%, is above 5% and is raised as ERROR from the cleared state.
    collect(90, 10, 0);
    assertThat(alerts.getServerAlerts()).anyMatch(alert(AlertName.ESLRoamingLevel, AlertSeverity.ERROR));
  }
}
