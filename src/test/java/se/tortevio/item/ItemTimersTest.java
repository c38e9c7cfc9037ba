package se.tortevio.item;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.report.EslHistory;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.job.jobs.Jobs;
import se.tortevio.pricerlabel.PLDBManager;

/**
 * The timer jobs of the item subsystem: ESL history and timed item updates.
 */
public class ItemTimersTest {

  @Test
  public void eslHistoryCountsTodaysRoamingLabelsAsDisplayProblems() throws Exception {
    new ESLHistoryTask().run();
    int before = today().getRoaming();
    Jobs.label(ESLState.ROAMING);
    new ESLHistoryTask().run();
    assertThat(today().getRoaming()).isEqualTo(before + 1);
  }

  private static EslHistory today() {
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

    items.addTimedUpdate(new ItemUpdateRequest(item, update), new Date(System.currentTimeMillis() + 1000));
    assertThat(items.getItem(item).getItemName()).isNotEqualTo(name);
    for (int i = 0; i < 100 && !name.equals(items.getItem(item).getItemName()); i++) {
      Thread.sleep(100);
    }
    assertThat(items.getItem(item).getItemName()).isEqualTo(name);
  }

  private static ItemPropertyName name(SystemDefinedItemProperty property) {
    return new ItemPropertyName(property.getName());
  }

  private static ItemPropertyValue value(SystemDefinedItemProperty property, String value) {
    return new ItemPropertyValue(property.getDefaultItemPropertyId(), value);
  }
}
