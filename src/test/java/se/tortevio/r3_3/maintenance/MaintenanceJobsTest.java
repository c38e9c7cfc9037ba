/*
 * Runs two maintenance jobs by calling execute(null) directly on new job objects, after setting up
 * the data each job looks for. SystemPurgeThread gets one alert dated 400 days back and one
 * current alert; afterwards the alert history must keep only the current one.
 * UnlinkedWithoutResponseHandler gets a label recorded as a failed unlink; the request queue log
 * must then show an UNLINK_ABSTRACT for that label.
 */
package se.tortevio.r3_3.maintenance;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.job.jobs.Jobs;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.ServerAlertRepository;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * The built-in maintenance jobs of the Default scheduler, run as the scheduler runs them.
 */
public class MaintenanceJobsTest {

  @Test
  public void systemPurgeArchivesAwayAlertsOlderThanTheLogLifeTime() throws Exception {
    ServerAlertRepository alerts = RunningServer.bean(ServerAlertRepository.class);
    // Back-dated 400 days so it falls outside the log lifetime. The recent alert uses the
    // constructor without a date.
    ServerAlert old = alerts.save(new ServerAlert(AlertSeverity.WARNING, AlertName.ScheduledJob, true,
        new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400)), "test.old"));
    ServerAlert recent = alerts.save(new ServerAlert(AlertSeverity.WARNING, AlertName.ScheduledJob, true, "test.recent"));

    new SystemPurgeThread().execute(null);

    assertThat(RunningServer.bean(ServerAlertServiceInternal.class).getAlertHistory()).extracting(ServerAlert::getId)
        .contains(recent.getId()).doesNotContain(old.getId());
  }

  @Test
  public void labelsWhoseUnlinkWasNotAnsweredAreUnlinkedAgain() throws Exception {
    // Jobs.label supplies a label in state OK. addFailedUnlink records it as an unlink without an
    // answer, using a QueryExecutor that the try block closes.
    ValidESLBarcode label = Jobs.label(ESLState.OK);
    try (QueryExecutor qe = new QueryExecutor()) {
      RunningServer.start().getBean("PLDBManager", PLDBManager.class).addFailedUnlink(qe, label, null);
    }
    // The queue log is captured only around the job run, so the UNLINK_ABSTRACT line must come
    // from this run.
    try (CapturedLog queue = Jobs.queue()) {
      new UnlinkedWithoutResponseHandler().execute(null);
      assertThat(Jobs.queued(queue, label, "UNLINK_ABSTRACT")).isTrue();
    }
  }
}
