/*
 * Public operations on task-to-light lists, each by a Long id: resetting a list, setting a list's
 * status, and setting an item's status together with its task values keyed by Long.
 */
package se.tortevio.tasktolight;

import java.util.Map;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;

public interface TaskToLightService {

	void resetTaskToLightList(Long id);

	void changeListStatus(Long id, TaskToLightListStatus status);

	void changeItemStatus(Long id, TaskToLightListItemStatus status, Map<Long, String> taskValues);
}
