/*
 * Schedules one-off CreatePFI jobs through the JobScheduler bean and reads their outcome from the
 * job history. runOnce removes each job again and checks that it is gone, so the scheduled job
 * list ends as it started.
 */
package se.tortevio.job.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.jobs.CreatePFI;

/** A job scheduled from the UI runs on the Quartz job scheduler, is recorded, and can be removed. */
public class JobSchedulerTest {

  /**
   * Schedules the job to run once, starting now, with the given extra parameters. It finds the
   * job's id by its random name and polls the history every 100 ms for up to 300 rounds, about 30
   * seconds. The finally removes the job even when no record appears.
   */
  private static String runOnce(JobScheduler scheduler, Map<String, String> extra) throws Exception {
    String name = "test-" + UUID.randomUUID();
    assertThat(scheduler.scheduleJob(new RemoteScheduledJob(null, name, SchedulableJobType.CreatePFI.name(), true, new Date(),
        new RemoteScheduledJob.FrequencyOnce(), null, extra, null, null, false))).isTrue();
    // scheduleJob only answers true or false, so the id the scheduler assigned is found by the
    // unique name.
    int id = scheduler.getAllScheduledJobs().stream().filter(j -> name.equals(j.getName())).findFirst().get().getId();
    try {
      for (int i = 0; i < 300; i++) {
        for (RemoteScheduledJobRecord record : scheduler.getScheduledJobHistory()) {
          if (record.getScheduledJobId() == id) {
            return record.getStatus();
          }
        }
        Thread.sleep(100);
      }
      // If no record appears within the polling limit, the test fails here, after which the
      // finally still cleans up.
      throw new AssertionError("job " + name + " left no history");
    } finally {
      scheduler.removeScheduledJob(id);
      assertThat(scheduler.getAllScheduledJobs()).noneMatch(j -> name.equals(j.getName()));
    }
  }

  @Test
  public void scheduledJobRunsAndItsOutcomeIsRecorded() throws Exception {
    JobScheduler scheduler = RunningServer.bean(JobScheduler.class);
    assertThat(scheduler.getAllSchedulableJobs()).extracting("name").contains(SchedulableJobType.CreatePFI.name());

    String ok = runOnce(scheduler, Collections.singletonMap(CreatePFI.PARAMETER_KEY_TYPE, CreatePFI.PARAMETER_KEY_TYPE_VALUE_ITEMS));
    // The type is given a value other than the accepted constant, so this run must end as FAILED.
    String failed = runOnce(scheduler, Collections.singletonMap(CreatePFI.PARAMETER_KEY_TYPE, "items"));

    assertThat(ok).isEqualTo("SUCCEEDED");
    assertThat(failed).isEqualTo("FAILED");
  }
}
