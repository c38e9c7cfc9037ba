/*
 * Checks the triggers the Roam scheduler holds, then watches runs through a job listener. A firing
 * without a level trigger must fail, and a FAST firing must complete. The listener records each
 * run by trigger name, as done or as the exception. The finally removes the listener and registers
 * the roam jobs with the store again, restoring triggers the test fired or rescheduled.
 */
package se.tortevio.plframetransmission.roam;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.listeners.JobListenerSupport;

import se.tortevio.RunningServer;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

/**
 * The roam sweeps run on the Roam scheduler, one trigger per roam level.
 */
public class RoamSchedulerTest {

  @Test
  public void sweepsAreScheduledPerLevelAndOnlyTheLevelTriggersRunASweep() throws Exception {
    SchedulerStore store = RunningServer.bean(SchedulerStore.class);
    Scheduler roam = store.getScheduler(Schedulers.Roam);
    RoamingConfigInfo config = RoamingConfigInfo.getSingleton();
    // The FAST interval is configured in minutes and NORMAL in hours. For example, 5 minutes gives
    // 300,000 ms and 2 hours gives 7,200,000 ms.
    assertThat(((SimpleTrigger) roam.getTrigger(new TriggerKey("FAST", "roam"))).getRepeatInterval())
        .isEqualTo(config.getFastRoamingIntervalMin() * 60_000L);
    assertThat(((SimpleTrigger) roam.getTrigger(new TriggerKey("NORMAL", "roam"))).getRepeatInterval())
        .isEqualTo(config.getNormalRoamingIntervalHours() * 3_600_000L);
    // Only the existence of the SLOW trigger is checked.
    assertThat(roam.getTrigger(new TriggerKey("SLOW", "roam"))).isNotNull();

    Map<String, Object> results = new ConcurrentHashMap<>();
    roam.getListenerManager().addJobListener(new JobListenerSupport() {
      @Override
      public String getName() {
        return "test";
      }

      @Override
      public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
        // Runs are keyed by trigger name, and a failed run stores its exception in place of done.
        results.put(context.getTrigger().getKey().getName(), e == null ? "done" : e);
      }
    });
    try {
      // A firing that is none of the level triggers is refused.
      roam.triggerJob(new JobKey("RoamJob"));
      // Polls every 50 ms for up to 100 rounds, about 5 seconds, until the first run is recorded.
      for (int i = 0; i < 100 && results.isEmpty(); i++) {
        Thread.sleep(50);
      }
      assertThat(results.values()).singleElement().isInstanceOf(JobExecutionException.class);

      // The FAST trigger, fired now, runs the sweep.
      roam.rescheduleJob(new TriggerKey("FAST", "roam"), roam.getTrigger(new TriggerKey("FAST", "roam")).getTriggerBuilder().startNow().build());
      // Waits with the same limit for a result under the FAST name.
      for (int i = 0; i < 100 && !results.containsKey("FAST"); i++) {
        Thread.sleep(50);
      }
      assertThat(results.get("FAST")).isEqualTo("done");
    } finally {
      roam.getListenerManager().removeJobListener("test");
      // Registers the roam jobs with the store again, so the FAST trigger is back on its normal
      // schedule for later tests.
      RoamScheduler.createAndRegisterWithScheduler(store);
    }
  }
}
