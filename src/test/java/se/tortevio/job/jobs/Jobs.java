/*
 * Helpers shared by the job tests. run schedules a one-off job and polls the scheduler history for
 * its record. label hands out a label in a chosen state. queue and station open log captures, and
 * queued and answered search their text.
 */
package se.tortevio.job.jobs;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.pricerlabel.PLRequestQueue;

/** Runs scheduled jobs through the job scheduler, links labels and reads the label request queue. */
public final class Jobs {

  public static final String BROADCAST = "A0000000000000000";

  private Jobs() {
  }

  /** Schedules the job once, as the UI does, and waits for its history record. */
  public static RemoteScheduledJobRecord run(SchedulableJobType type, Integer minutes, Map<String, String> extra) throws Exception {
    JobScheduler scheduler = RunningServer.bean(JobScheduler.class);
    String name = "test-" + UUID.randomUUID();
    scheduler.scheduleJob(new RemoteScheduledJob(null, name, type.name(), true, new Date(), new RemoteScheduledJob.FrequencyOnce(),
        minutes, extra, null, null, false));
    // The new job's id is found by its random name among all scheduled jobs.
    int id = scheduler.getAllScheduledJobs().stream().filter(j -> name.equals(j.getName())).findFirst().get().getId();
    // Label jobs wait for their requests, which the default licence may hold for the next time slot.
    for (int i = 0; i < 4200; i++) {
      for (RemoteScheduledJobRecord record : scheduler.getScheduledJobHistory()) {
        if (record.getScheduledJobId() == id) {
          return record;
        }
      }
      // 4200 tries of 100 ms each allow about seven minutes before the run counts as failed.
      Thread.sleep(100);
    }
    throw new AssertionError(type + " did not finish");
  }

  /** The shared DM label for OK, else a new DM label linked through the link job to a new item, then put in the state. */
  public static ValidESLBarcode label(ESLState state) throws Exception {
    if (state == ESLState.OK) {
      return TestLabels.dm();
    }
    ValidESLBarcode barcode = TestLabels.link(TestLabels.DM, "it" + System.nanoTime());
    // The state is set by writing its id straight into the label's pricerlabel row.
    TestDb.update("UPDATE pricerlabel SET PLSTATE = ? WHERE PLBARCODE = ?", state.getId(), barcode.getBarcode());
    return barcode;
  }

  /** Records the requests added to the label request queue while open. */
  public static CapturedLog queue() {
    return new CapturedLog(PLRequestQueue.class);
  }

  /** Whether a request of the type was queued for the label, within 10 s (jobs hand labels to the generator queue). */
  public static boolean queued(CapturedLog queue, Object barcode, String type) throws InterruptedException {
    // Waits up to 10 s for the queue's log line of an added request; for barcode B and type T it
    // matches "L44338 : B Adding PLRequestType: T of".
    return queue.await(10, "L44338 : " + barcode + " Adding PLRequestType: " + type + " of");
  }

  /** Records the label frames that the base stations answer while open. */
  public static CapturedLog station() {
    return new CapturedLog(IRTransmissionEngine.class);
  }

  /** Whether the base station answered a frame to the label, acknowledged by the label or not. */
  public static boolean answered(CapturedLog station, Object barcode, boolean acknowledged) {
    // Both texts must appear in one captured entry; the second is "- true" or "- false", matching
    // the acknowledged flag.
    return station.contains(barcode + " Response received at PLFT for frame", "- " + acknowledged);
  }
}
