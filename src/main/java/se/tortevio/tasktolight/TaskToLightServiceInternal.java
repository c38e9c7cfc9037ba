/*
 * Internal operations on task-to-light lists: listing one page at a time filtered by status,
 * lookup, saving, creating a list from a name, output file name, item ids and tasks, removal by
 * id, and removal of expired lists.
 */
package se.tortevio.tasktolight;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;

public interface TaskToLightServiceInternal extends TaskToLightService {

	/**
	 * Uses Spring Data paging, so page numbers start at 0 and the returned Page also carries the
	 * total number of lists.
	 */
	Page<TaskToLightList> getTaskToLightLists(Pageable pageable, TaskToLightListStatus status);

	TaskToLightList getTaskToLightList(Long id);

	TaskToLightList saveTaskToLightList(TaskToLightList taskToLightList);

	TaskToLightList createTaskToLightList(String listName, String outputFileName, List<String> itemIds, List<TaskToLightListTask> tasks);

	void removeTaskToLightList(Long id);

	void removeExpiredTaskToLightLists();
}
