package se.tortevio.tasktolight;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;

/** J27: a task-to-light list is created, an item gets its task value, completion writes the file. */
public class TaskToLightServiceTest {

  @Test
  public void completedListWritesEachItemsTaskValues() throws Exception {
    TaskToLightServiceInternal service = RunningServer.bean(TaskToLightServiceInternal.class);
    File out = new File(Files.createTempDirectory("ttl").toFile(), "out.csv");
    TaskToLightListTask task = new TaskToLightListTask(null, new ItemPropertyName("PRICE"), null, Arrays.asList("1", "2"), null);
    TaskToLightList list = service.createTaskToLightList("T" + System.nanoTime(), out.toString(), Arrays.asList("I1"),
        new java.util.ArrayList<>(Arrays.asList(task)));

    list = service.getTaskToLightList(list.getId());
    Long taskId = list.getTasks().get(0).getId();
    service.changeItemStatus(list.getItems().get(0).getId(), TaskToLightListItemStatus.COMPLETED, Collections.singletonMap(taskId, "9.90"));
    service.changeListStatus(list.getId(), TaskToLightListStatus.COMPLETED);

    assertThat(new String(Files.readAllBytes(out.toPath())).trim()).isEqualTo(list.getId() + ",I1,PRICE,9.90");
    service.resetTaskToLightList(list.getId());
    assertThat(service.getTaskToLightList(list.getId()).getItems().get(0).getStatus()).isEqualTo(TaskToLightListItemStatus.UNKNOWN);
    service.removeTaskToLightList(list.getId());
  }
}
