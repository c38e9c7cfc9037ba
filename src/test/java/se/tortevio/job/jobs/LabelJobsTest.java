/*
 * Runs the scheduled label jobs through the running server. Each job's status is checked on the
 * record that Jobs.run returns, and its effects are checked in captured station and queue logs or
 * in the database. Each test picks or prepares labels with the Jobs and TestLabels helpers and
 * waits until they are idle. It then opens CapturedLog scopes before running a job, so that lines
 * written during the run are caught. Jobs.run blocks until the job ends. Answers from the station
 * arrive later, so the test polls for them with await, count or TestLabels.await.
 */
package se.tortevio.job.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.enums.AlertName;

/**
 * The scheduled label jobs run through the job scheduler and queue their requests for the labels,
 * which the base-station stand-in acknowledges.
 */
public class LabelJobsTest {

  @Test
  public void eslAuditReachesLinkedLabelsInOkState() throws Exception {
    ValidESLBarcode ok = Jobs.label(ESLState.OK);
    // Requests of other tests that wait for the licence's next time slot keep the label out of the OK state.
    TestLabels.awaitState(ok, ESLState.OK);
    // The capture is opened before the job runs, so the audit's answer cannot be written before
    // anyone is listening.
    try (CapturedLog station = Jobs.station()) {
      assertThat(Jobs.run(SchedulableJobType.ESLAudit, null, null).getStatus()).isEqualTo("SUCCEEDED");
      assertThat(Jobs.answered(station, ok, true)).isTrue();
    }
  }

  @Test
  public void classicAuditReachesOnlySegmentLabels() throws Exception {
    // This test uses two labels of different kinds: the classic audit must reach the segment label
    // and must leave the label from Jobs.label alone.
    ValidESLBarcode dm = Jobs.label(ESLState.OK);
    ValidESLBarcode segment = TestLabels.segment();
    // Both labels must be idle before the capture opens. Otherwise a pending request of another
    // test could write the dm barcode into the log and break the negative check at the end.
    TestLabels.awaitState(segment, ESLState.OK);
    TestLabels.awaitState(dm, ESLState.OK);
    try (CapturedLog station = Jobs.station()) {
      assertThat(Jobs.run(SchedulableJobType.ESLAuditClassic, null, null).getStatus()).isEqualTo("SUCCEEDED");
      assertThat(Jobs.answered(station, segment, true)).isTrue();
      // This is a negative check: any station line that names the dm barcode during the job fails
      // the test.
      assertThat(station.contains(dm.toString())).isFalse();
    }
  }

  @Test
  public void batteryCheckStoresTheLabelsAnswerAndSnoozeReachesTheStation() throws Exception {
    ValidESLBarcode ok = Jobs.label(ESLState.OK);
    // A low battery goes back to OK only where the label acknowledges the high-battery frame; the
    // label must be idle, as a label busy with a request keeps the battery state it was loaded with.
    TestLabels.awaitState(ok, ESLState.OK);
    // Sets the label's battery to LOW directly in the database, so the battery check has a state
    // to reset.
    TestDb.update("UPDATE pricerlabel SET PLBATTERYSTATUS = ? WHERE PLBARCODE = ?", ESLBatteryState.LOW.getId(), ok.getBarcode());
    assertThat(Jobs.run(SchedulableJobType.CheckESLBattery, null, null).getStatus()).isEqualTo("SUCCEEDED");
    // The column is read back as text, so the expected value is built with "" plus the numeric id.
    assertThat(TestDb.value("SELECT PLBATTERYSTATUS FROM pricerlabel WHERE PLBARCODE = ?", ok.getBarcode()))
        .isEqualTo("" + ESLBatteryState.OK.getId());

    // A snooze shorter than one snooze frame still sends that frame.
    try (CapturedLog station = Jobs.station()) {
      // The second argument is the job's duration, here 0.
      assertThat(Jobs.run(SchedulableJobType.SaveESLBattery, 0, null).getStatus()).isEqualTo("SUCCEEDED");
      // Waits with a limit of 10 for a broadcast answer from the station.
      assertThat(station.await(10, Jobs.BROADCAST + " Response received at PLFT")).isTrue();
    }
  }

  @Test
  public void showViewJobsBroadcastTheChosenViewOrFailOnABadOne() throws Exception {
    TestLabels.store();
    try (CapturedLog queue = Jobs.queue(); CapturedLog station = Jobs.station()) {
      // The UI offers the registers of the segment info views; a show shorter than one show-view frame still sends that frame.
      RemoteSchedulableJob showView = RunningServer.bean(JobScheduler.class).getAllSchedulableJobs().stream()
          .filter(j -> j.getName().equals(SchedulableJobType.ShowView.name())).findFirst().get();
      // Takes the first value offered by the job's first extra parameter. The register used is
      // therefore one the server itself lists, not a fixed number.
      String register = ((List<?>) showView.getExtraParameters().get(0).getValues()).get(0).toString();
      assertThat(Jobs.run(SchedulableJobType.ShowView, 0, Collections.singletonMap(ShowView.PARAMETER_KEY_INFO_VIEWS, register))
          .getStatus()).isEqualTo("SUCCEEDED");
      // Jobs.queued looks in the queue capture for a SHOWVIEW request to the broadcast address.
      assertThat(Jobs.queued(queue, Jobs.BROADCAST, "SHOWVIEW")).isTrue();
      assertThat(station.await(10, Jobs.BROADCAST + " Response received at PLFT")).isTrue();

      // The count is taken before the next job, because the ShowView answer is already in the
      // capture and would satisfy a plain contains. Only a count above this value proves a new
      // answer.
      long answers = station.count(Jobs.BROADCAST + " Response received at PLFT");
      assertThat(Jobs.run(SchedulableJobType.ShowViewSmartTag, 0,
          Collections.singletonMap(ShowViewSmartTag.PARAMETER_KEY_PAGE_NUMBER, "2")).getStatus()).isEqualTo("SUCCEEDED");
      assertThat(Jobs.queued(queue, Jobs.BROADCAST, "SHOW_VIEW_D2_DM")).isTrue();
      // Waits with a limit of 100 until the answer count has grown past the earlier value.
      TestLabels.await(100, () -> station.count(Jobs.BROADCAST + " Response received at PLFT") > answers);

      // DM labels show an info view only where one is loaded; a view id that is no number fails the job.
      assertThat(Jobs.run(SchedulableJobType.ShowViewDM, 0, Collections.singletonMap("model", "987654")).getStatus()).isEqualTo("SUCCEEDED");
      // The first run used the numeric id 987654 and succeeded. This run passes the text "view"
      // and must fail.
      assertThat(Jobs.run(SchedulableJobType.ShowViewDM, 0, Collections.singletonMap("model", "view")).getStatus()).isEqualTo("FAILED");
      // Neither of the two runs queues a SETBASEPAGE_VIEWBASED request.
      assertThat(queue.count("SETBASEPAGE_VIEWBASED")).isZero();
      // Takes the first info view of the DM model from the configuration, so the next run names a
      // view the server knows. That run passes the view's numeric id under the key DM.
      ESLView info = RunningServer.bean(ESLConfigurationServiceInternal.class).getModel("DM").getInfoViews().get(0);
      String dmAnswer = TestLabels.dm() + " Response received at PLFT";
      // Counted before the run, like the broadcast answers above, so only a fresh answer from the
      // DM label ends the wait.
      long dmAnswers = station.count(dmAnswer);
      assertThat(Jobs.run(SchedulableJobType.ShowViewDM, 0, Collections.singletonMap("DM", "" + info.getId().getId())).getStatus())
          .isEqualTo("SUCCEEDED");
      assertThat(queue.count("SETBASEPAGE_VIEWBASED")).isPositive();
      TestLabels.await(300, () -> station.count(dmAnswer) > dmAnswers);

      // A register outside the byte range fails the job before anything is queued and raises an alert.
      long showViews = queue.count("SHOWVIEW");
      // 300 is above 255, the largest value a byte holds. The SHOWVIEW count taken just before
      // shows that the failed run added no request.
      RemoteScheduledJobRecord failed = Jobs.run(SchedulableJobType.ShowView, 0,
          Collections.singletonMap(ShowView.PARAMETER_KEY_INFO_VIEWS, "300"));
      assertThat(failed.getStatus()).isEqualTo("FAILED");
      assertThat(queue.count("SHOWVIEW")).isEqualTo(showViews);
      // The failure must also raise a ScheduledJob alert whose description values include the
      // failed record's name.
      assertThat(RunningServer.bean(ServerAlertServiceInternal.class).getServerAlerts())
          .anyMatch(a -> a.getName() == AlertName.ScheduledJob && a.getAlertDescription().getValues().contains(failed.getName()));
    }
  }

  @Test
  public void refreshJobsUpdateLinkedLabelsAndSetTheDmBasePage() throws Exception {
    ValidESLBarcode linked = Jobs.label(ESLState.OK);
    try (CapturedLog queue = Jobs.queue(); CapturedLog station = Jobs.station()) {
      assertThat(Jobs.run(SchedulableJobType.RefreshLinkedESLs, null, null).getStatus()).isEqualTo("SUCCEEDED");
      // The refresh must queue an UPDATE request addressed to this linked label.
      assertThat(Jobs.queued(queue, linked, "UPDATE")).isTrue();

      assertThat(Jobs.run(SchedulableJobType.RefreshDMScreen, null, null).getStatus()).isEqualTo("SUCCEEDED");
      // The DM screen refresh goes out as a SETBASEPAGE_BROADCAST request, and the station must
      // answer it.
      assertThat(Jobs.queued(queue, Jobs.BROADCAST, "SETBASEPAGE_BROADCAST")).isTrue();
      assertThat(station.await(10, Jobs.BROADCAST + " Response received at PLFT")).isTrue();
    }
  }

  @Test
  public void disableSubcellEnablesTheSubcellAgainAfterItsDuration() throws Exception {
    TestLabels.store();
    SubcellServiceInternal subcells = RunningServer.bean(SubcellServiceInternal.class);
    // The back-office subcell's id serves both as the job parameter and as the key to look for
    // among the enabled subcells.
    String subcell = subcells.getBackOfficeSubcell().getSubcellId();
    // The duration is in whole minutes: one minute is the shortest run that keeps the subcell disabled for a time.
    FutureTask<RemoteScheduledJobRecord> job = new FutureTask<>(
        () -> Jobs.run(SchedulableJobType.DisableSubcell, 1, Collections.singletonMap(DisableSubcell.PARAMETER_KEY_SUBCELL, subcell)));
    // The job runs on its own thread because Jobs.run blocks for the whole minute. Meanwhile this
    // thread watches the subcell leave the enabled list.
    new Thread(job).start();
    // Polls every 100 ms for up to 300 rounds, about 30 seconds, until the subcell is no longer
    // enabled.
    for (int i = 0; i < 300 && subcells.getAllEnabledSubcells().stream().anyMatch(s -> s.getSubcellId().equals(subcell)); i++) {
      Thread.sleep(100);
    }
    assertThat(subcells.getAllEnabledSubcells()).extracting(Subcell::getSubcellId).doesNotContain(subcell);
    // job.get() waits for the one-minute run to end. After that the subcell must be enabled again.
    assertThat(job.get().getStatus()).isEqualTo("SUCCEEDED");
    assertThat(subcells.getAllEnabledSubcells()).extracting(Subcell::getSubcellId).contains(subcell);
  }
}
