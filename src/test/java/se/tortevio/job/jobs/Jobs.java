package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.pricerlabel.Link;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.serverapi.ec.ConfigId;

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
    int id = scheduler.getAllScheduledJobs().stream().filter(j -> name.equals(j.getName())).findFirst().get().getId();
    for (int i = 0; i < 600; i++) {
      for (RemoteScheduledJobRecord record : scheduler.getScheduledJobHistory()) {
        if (record.getScheduledJobId() == id) {
          return record;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError(type + " did not finish");
  }

  /** A new label in the given state, linked to a new item the way the link job stores it. */
  public static ValidESLBarcode label(ESLState state, String typeId) throws Exception {
    ValidESLBarcode barcode = TestLabels.create(state, typeId);
    ValidItemId item = itemOf(barcode);
    RunningServer.bean(ItemServiceInternal.class).createNewItem(new ItemUpdateRequest(item, new HashMap<>()), new ArrayList<>());
    IDBFactory db = RunningServer.bean(IDBFactory.class);
    IConnection con = db.createConnection();
    try {
      RunningServer.start().getBean("PLDBManager", PLDBManager.class)
          .createLink(con.getConnection(), new Link(barcode, item, new ConfigId(1), 0, true), null);
    } finally {
      db.freeConnection(con);
    }
    return barcode;
  }

  /** The item that {@link #label} links the label to. */
  public static ValidItemId itemOf(ValidESLBarcode barcode) {
    return new ValidItemId("it" + barcode.getBarcode().substring(1, 13));
  }

  /** Records the requests added to the label request queue while open. */
  public static CapturedLog queue() {
    return new CapturedLog(PLRequestQueue.class);
  }

  /** Whether a request of the type was queued for the label. */
  public static boolean queued(CapturedLog queue, Object barcode, String type) {
    return queue.contains("L44338 : " + barcode + " Adding PLRequestType: " + type + " of");
  }
}
