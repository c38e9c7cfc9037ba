/*
 * Drives the item subsystem's timer jobs in a running server. The history test runs ESLHistoryTask
 * before and after making one roaming label and expects today's roaming count to rise by one. The
 * timed-update tests schedule a change one or three seconds ahead and poll until the item, or its
 * linked label, shows it.
 */
package se.tortevio.item;

import static org.assertj.core.api.Assertions.assertThat;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.report.EslHistory;
import se.tortevio.esl.backoffice.BackOfficeService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.job.jobs.Jobs;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.service.PricerLabelService;

/**
 * The timer jobs of the item subsystem: ESL history and timed item updates.
 */
public class ItemTimersTest {

  @Test
  public void eslHistoryCountsTodaysRoamingLabelsAsDisplayProblems() throws Exception {
    // A first run makes sure today's history row exists and is current before the baseline is
    // read; today() fails if there is no such row.
    new ESLHistoryTask().run();
    int before = today().getRoaming();
    Jobs.label(ESLState.ROAMING);
    new ESLHistoryTask().run();
    assertThat(today().getRoaming()).isEqualTo(before + 1);
  }

  private static EslHistory today() {
    // Local midnight; history rows dated at or after it count as today's.
    Date midnight = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    return RunningServer.start().getBean("PLDBManager", PLDBManager.class).getEslHistoryForNofMonths(1).stream()
        .filter(h -> !h.getDate().before(midnight)).findFirst().get();
  }

  @Test
  public void aDueTimedUpdateIsAppliedToTheItem() throws Exception {
    ItemServiceInternal items = RunningServer.bean(ItemServiceInternal.class);
    ValidItemId item = new ValidItemId("timed-" + System.nanoTime());
    items.createNewItem(new ItemUpdateRequest(item, new HashMap<>()), new ArrayList<>());
    String name = "new name " + item.getMasterId();
    Map<ItemPropertyName, ItemPropertyValue> update = new HashMap<>();
    update.put(name(SystemDefinedItemProperty.ITEMID), value(SystemDefinedItemProperty.ITEMID, item.getMasterId()));
    update.put(name(SystemDefinedItemProperty.ITEM_NAME), value(SystemDefinedItemProperty.ITEM_NAME, name));
    update.put(name(SystemDefinedItemProperty.VALID_FROM), value(SystemDefinedItemProperty.VALID_FROM, ""));

    // Due one second ahead. The next line checks that the name has not changed yet, and the loop
    // then polls up to 100 times at 100 ms.
    items.addTimedUpdate(new ItemUpdateRequest(item, update), new Date(System.currentTimeMillis() + 1000));
    assertThat(items.getItem(item).getItemName()).isNotEqualTo(name);
    for (int i = 0; i < 100 && !name.equals(items.getItem(item).getItemName()); i++) {
      Thread.sleep(100);
    }
    assertThat(items.getItem(item).getItemName()).isEqualTo(name);
  }

  @Test
  public void aDueTimedUpdateOfALinkedItemReachesItsLabel() throws Exception {
    ValidESLBarcode dm = TestLabels.dm();
    // The last update before the change, so the final wait can tell a new acknowledgement from the
    // old one.
    Date acknowledged = esl(dm).getLastUpdate();
    // Gives a price from 100 to 999 that differs between runs; for example, nanoTime 1234567
    // leaves 667, which gives 767.
    String price = String.valueOf(System.nanoTime() % 900 + 100);
    Map<String, String> update = new HashMap<>();
    update.put("PRICE", price);
    // Due three seconds ahead, in the text format that the back-office update reads for
    // VALID_FROM.
    update.put("VALID_FROM", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000)));
    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      assertThat(RunningServer.bean(BackOfficeService.class).updateItem(TestLabels.ITEM, update)).isTrue();
      // Once due, the update reaches the page-switching label as an addressed set-base-page.
      TestLabels.await(() -> queue.contains(dm.toString(), "PLRequestType: SETBASEPAGE_ALTERNATE_PRICE_PAGE"));
      // The label's answer to the update, which the licence's update speed may hold, is its next OK.
      TestLabels.await(4200, () -> esl(dm).getState() == ESLState.OK && esl(dm).getLastUpdate().after(acknowledged));
    }
  }

  private static ESL esl(ValidESLBarcode barcode) throws Exception {
    return RunningServer.bean(PricerLabelService.class).getESL(new ESLBarcode(barcode.getBarcode()));
  }

  private static ItemPropertyName name(SystemDefinedItemProperty property) {
    return new ItemPropertyName(property.getName());
  }

  private static ItemPropertyValue value(SystemDefinedItemProperty property, String value) {
    // A value carries the property's default property id, not its name.
    return new ItemPropertyValue(property.getDefaultItemPropertyId(), value);
  }
}
