/*
 * Tests TaskToLightServiceInternal with lists of one item "I1" whose tasks refer to item
 * properties. Completing the item with values keyed by task id, then completing the list, writes a
 * CSV record to the list's file path. The record has four fields per task: list id, item, property
 * name and value. When the file cannot be written, completing the list throws and the status stays
 * not completed. Resetting returns the item to UNKNOWN. Each test removes its list at the end.
 */
package se.tortevio.tasktolight;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;

/** A task-to-light list is created, an item gets its task value, completion writes the file. */
public class TaskToLightServiceTest {

  @Test
  public void completedListWritesEachItemsTaskValues() throws Exception {
    TaskToLightServiceInternal service = RunningServer.bean(TaskToLightServiceInternal.class);
    File out = new File(Files.createTempDirectory("ttl").toFile(), "out.csv");
    TaskToLightListTask task = new TaskToLightListTask(null, new ItemPropertyName("PRICE"), null, Arrays.asList("1", "2"), null);
    // The name is made unique with nanoTime so lists from other runs cannot clash. The task list
    // is passed as a mutable ArrayList.
    TaskToLightList list = service.createTaskToLightList("T" + System.nanoTime(), out.toString(), Arrays.asList("I1"),
        new java.util.ArrayList<>(Arrays.asList(task)));

    // The list is read again so the test can use the ids of its tasks and items.
    list = service.getTaskToLightList(list.getId());
    Long taskId = list.getTasks().get(0).getId();
    // The values map is keyed by task id, so "9.90" becomes this item's value for the PRICE task.
    service.changeItemStatus(list.getItems().get(0).getId(), TaskToLightListItemStatus.COMPLETED, Collections.singletonMap(taskId, "9.90"));
    service.changeListStatus(list.getId(), TaskToLightListStatus.COMPLETED);

    // For a list with id 5 the file holds "5,I1,PRICE,9.90". trim drops any line ending.
    assertThat(new String(Files.readAllBytes(out.toPath())).trim()).isEqualTo(list.getId() + ",I1,PRICE,9.90");
    service.resetTaskToLightList(list.getId());
    // After reset the item, which was COMPLETED, is back to UNKNOWN.
    assertThat(service.getTaskToLightList(list.getId()).getItems().get(0).getStatus()).isEqualTo(TaskToLightListItemStatus.UNKNOWN);
    service.removeTaskToLightList(list.getId());
  }

  @Test
  public void aListWhoseFileCannotBeWrittenIsNotCompleted() throws Exception {
    TaskToLightServiceInternal service = RunningServer.bean(TaskToLightServiceInternal.class);
    // The "missing" folder is never created, so writing out.csv inside it must fail.
    File out = new File(Files.createTempDirectory("ttl").toFile(), "missing/out.csv");
    TaskToLightList list = service.createTaskToLightList("T" + System.nanoTime(), out.toString(), Arrays.asList("I1"),
        new java.util.ArrayList<>(Arrays.asList(new TaskToLightListTask(null, new ItemPropertyName("PRICE"), null, Arrays.asList("1"), null))));

    assertThatThrownBy(() -> service.changeListStatus(list.getId(), TaskToLightListStatus.COMPLETED)).isInstanceOf(PricerRuntimeException.class);
    // The failed write leaves the list status at something other than COMPLETED.
    assertThat(service.getTaskToLightList(list.getId()).getStatus()).isNotEqualTo(TaskToLightListStatus.COMPLETED);
    service.removeTaskToLightList(list.getId());
  }

  @Test
  public void eachTaskOfAnItemIsWrittenAsItsOwnFourFields() throws Exception {
    TaskToLightServiceInternal service = RunningServer.bean(TaskToLightServiceInternal.class);
    File out = new File(Files.createTempDirectory("ttl").toFile(), "out.csv");
    TaskToLightList list = service.createTaskToLightList("T" + System.nanoTime(), out.toString(), Arrays.asList("I1"),
        new java.util.ArrayList<>(Arrays.asList(new TaskToLightListTask(null, new ItemPropertyName("PRICE"), null, Arrays.asList("1"), null),
            new TaskToLightListTask(null, new ItemPropertyName("ITEM_NAME"), null, Arrays.asList("2"), null))));

    list = service.getTaskToLightList(list.getId());
    TaskToLightListTask first = list.getTasks().get(0);
    TaskToLightListTask second = list.getTasks().get(1);
    java.util.Map<Long, String> values = new java.util.HashMap<>();
    // Each task gets its own value through its id: "A" for the first task and "B" for the second.
    values.put(first.getId(), "A");
    values.put(second.getId(), "B");
    service.changeItemStatus(list.getItems().get(0).getId(), TaskToLightListItemStatus.COMPLETED, values);
    service.changeListStatus(list.getId(), TaskToLightListStatus.COMPLETED);

    // Both tasks appear in one record, four fields each. For list id 5 it reads
    // "5,I1,PRICE,A,5,I1,ITEM_NAME,B". The property names are read from the tasks rather than
    // written out.
    assertThat(new String(Files.readAllBytes(out.toPath())).trim()).isEqualTo(list.getId() + ",I1," + first.getProperty().getName() + ",A,"
        + list.getId() + ",I1," + second.getProperty().getName() + ",B");
    service.removeTaskToLightList(list.getId());
  }
}
