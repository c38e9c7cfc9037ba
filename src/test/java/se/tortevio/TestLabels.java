/*
 * Builds the label test store once per JVM and hands out two shared, acknowledged labels. store
 * clears every subcell and base station, starts one stubs BaseStation, waits until the back-office
 * subcell allows transmission, places the transceivers, and links a DM label and a segment label.
 * link, barcode and the await helpers also serve tests that need labels of their own. Every wait
 * polls every 100 ms and throws an AssertionError on timeout.
 */
package se.tortevio;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.shapes.Position;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.prc_new.PrcServiceImpl;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelService;
import se.tortevio.stubs.BaseStation;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * The store of the label tests: the shipped ESL configuration, installed as a fresh installation
 * gets it, and one base station (the stand-in) with its subcell and its transceivers placed; labels
 * are linked through the link job and end acknowledged.
 */
public final class TestLabels {

  /** The label types of the shipped drivers (R3Server/DeviceFiles). */
  public static final String DM = "0001";
  /**
   * Each type id becomes the last four characters of a barcode made by barcode(typeId).
   */
  public static final String SEGMENT = "0002";

  /** The items of the shared labels. */
  public static final String ITEM = "labels-" + System.nanoTime();
  /**
   * One item per shared label; the nanoTime suffix differs between JVM runs, so items left by an
   * earlier run are not reused.
   */
  public static final String SEGMENT_ITEM = ITEM + "-s";

  /**
   * A non-null value marks store as done. It is set before the shared labels are linked, because
   * link calls store again on the same thread; that nested call passes the reentrant lock and
   * returns at once on this check.
   */
  private static BaseStation station;
  private static ValidESLBarcode dm;
  private static ValidESLBarcode segment;

  private TestLabels() {
  }

  /** Installs the ESL configuration where none is, and replaces the store's base stations by one stand-in. */
  public static synchronized void store() throws Exception {
    if (station != null) {
      return;
    }
    configuration();
    InfrastructureServiceInternal infra = RunningServer.bean(InfrastructureServiceInternal.class);
    SubcellServiceInternal subcells = RunningServer.bean(SubcellServiceInternal.class);
    subcells.getAllSubcellConfiguration().forEach(s -> {
      try {
        // forEach accepts no checked exceptions, so a failed delete is rethrown unchecked and
        // stops store.
        subcells.deleteSubcell(s.getSubcellID());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Walks a copy, so removing stations does not change the collection being iterated.
    for (Basestation bs : new ArrayList<>(infra.getAllBasestations())) {
      infra.removeBasestation(bs.getBasestationAddress().getAddress());
    }
    station = new BaseStation(0, 6001, 2);
    infra.addBasestation("TEST" + station.getPort(), "127.0.0.1:" + station.getPort(), "stand-in");
    // The station is ready once its transceivers are found, its subcell made and the station is IR ready.
    await(() -> subcells.getBackOfficeSubcell() != null && subcells.getBackOfficeSubcell().transmissionAllowed());
    // Its transceivers are placed on the store map, as the IR position jobs require.
    int placed = 0;
    for (Basestation bs : infra.getAllBasestations()) {
      for (Transceiver trx : bs.getTransmissionEngine().getTransceivers()) {
        // placed counts across all stations, so the two transceivers land at x = 0.0 and x = 5.0.
        infra.updateTrxLocation(trx.getHardwareID(), new TransceiverLocation(new Position(5.0 * placed++, 0, 0), 300, 0));
      }
    }
    // The first price transmissions of the test run: the two shared labels end acknowledged.
    dm = link(DM, ITEM);
    segment = link(SEGMENT, SEGMENT_ITEM);
    // The waits run one after the other, so the segment's 7-minute limit starts only after the DM
    // label is OK.
    awaitState(dm, ESLState.OK);
    awaitState(segment, ESLState.OK);
  }

  /** Installs the shipped ESL configuration (with its printer configuration) where none is, without the store's labels. */
  public static void configuration() throws Exception {
    RunningServer.start();
    // Only an empty model list triggers the install, so later runs on the same database keep the
    // configuration already there.
    if (RunningServer.bean(ESLConfigurationServiceInternal.class).getAllModels().isEmpty()) {
      assertThat(RunningServer.bean(PrcServiceImpl.class).install("prc/esl-configuration.prc")).isTrue();
    }
  }

  /** The shared DM label, linked to {@link #ITEM} and acknowledged. */
  public static ValidESLBarcode dm() throws Exception {
    store();
    return dm;
  }

  /** The shared segment label, linked to {@link #SEGMENT_ITEM} and acknowledged. */
  public static ValidESLBarcode segment() throws Exception {
    store();
    return segment;
  }

  /**
   * A new label of the type linked to the item (made when missing) through the link job; the link
   * status is SUCCESS once the link is stored. The acknowledgement follows with the label's first
   * price transmission, which the default licence's update speed may hold for the next time slot.
   */
  public static ValidESLBarcode link(String typeId, String itemId) throws Exception {
    store();
    PublicServicesImpl services = RunningServer.bean(PublicServicesImpl.class);
    if (services.getItemService().getItem(itemId) == null) {
      services.getBackOfficeService().updateItem(itemId, Collections.singletonMap("ITEM_NAME", "Item " + itemId));
    }
    ValidESLBarcode barcode = barcode(typeId);
    PricerLabelService labels = services.getPricerLabelService();
    // link returns before the link is stored; only its status id is kept, and it is polled within
    // the default 60 s await.
    long status = labels.link(new ItemId(itemId), new ESLBarcode(barcode.getBarcode()), new LinkInformation()).getLinkStatusId();
    await(() -> labels.getLinkStatus(status) == ResultCode.SUCCESS);
    return barcode;
  }

  /** A barcode no label has, whose label id fits the four bytes of a label frame. */
  public static ValidESLBarcode barcode(String typeId) throws Exception {
    // Microseconds modulo 4,000,000,000 stay below 2^32. For example, 12,345,678,901,234
    // microseconds leave 1,678,901,234, which gives B001678901234 followed by the type id:
    // B0016789012340001 for DM.
    return new ValidESLBarcode("B" + String.format("%012d", System.nanoTime() / 1000 % 4_000_000_000L) + typeId);
  }

  /**
   * Waits up to 7 minutes for the state (null: unlinked): the default licence sends 5 price
   * transmissions per 6-minute slot.
   */
  public static void awaitState(ValidESLBarcode barcode, ESLState state) throws Exception {
    await(4200, () -> {
      ESL esl = RunningServer.bean(PublicServicesImpl.class).getPricerLabelService().getESL(new ESLBarcode(barcode.getBarcode()));
      // With a null state, success means getESL returns null; otherwise the label must exist and
      // be in that state.
      return state == null ? esl == null : esl != null && esl.getState() == state;
    });
  }

  public static void await(Callable<Boolean> condition) throws Exception {
    // 600 polls of 100 ms, which is 60 s, for the link and setup steps.
    await(600, condition);
  }

  public static void await(int tenthsOfSeconds, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < tenthsOfSeconds; i++) {
      if (condition.call()) {
        return;
      }
      Thread.sleep(100);
    }
    // Integer division: 4200 reports 420 s and 605 reports 60 s. An exception from the condition
    // ends the wait at once.
    throw new AssertionError("not reached in " + tenthsOfSeconds / 10 + " s");
  }
}
