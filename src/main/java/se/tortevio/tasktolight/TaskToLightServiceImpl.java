/*
 * Spring service that lists, creates, resets, updates and deletes task-to-light lists and their
 * items through two JPA repositories. Reads copy each list's item collection into a new ArrayList
 * and set it back before returning it. All writes run in transactions, and create, save and reset
 * also need the task-management license feature. Completing a list through changeListStatus writes
 * its output file. Expired lists are purged by creation time against the back-office history
 * parameter, which is counted in days.
 */
package se.tortevio.tasktolight;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.tasktolight.TaskToLightListOutputFileWriter;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightSource;
import se.tortevio.jpa.repositories.TaskToLightListItemRepository;
import se.tortevio.jpa.repositories.TaskToLightListRepository;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;

@Service("TaskToLightService")
public class TaskToLightServiceImpl implements TaskToLightServiceInternal {
	private final static Logger log = LogManager.getLogger(TaskToLightServiceImpl.class);

	private final TaskToLightListRepository taskToLightListRepository;
	private final TaskToLightListItemRepository taskToLightListItemRepository;
	private final SystemParameterInternal systemParameter;
	private final DateTimeService dateTimeService;
	private final TaskToLightListOutputFileWriter taskToLightListOutputFileWriter;
	
	@Autowired
	public TaskToLightServiceImpl(TaskToLightListRepository taskToLightListRepository, TaskToLightListItemRepository taskToLightListItemRepository, SystemParameterInternal systemParameter, DateTimeService dateTimeService, TaskToLightListOutputFileWriter taskToLightListOutputFileWriter) {
		this.taskToLightListRepository = taskToLightListRepository;
		this.taskToLightListItemRepository = taskToLightListItemRepository;
		this.systemParameter = systemParameter;
		this.dateTimeService = dateTimeService;
		this.taskToLightListOutputFileWriter = taskToLightListOutputFileWriter;
	}

	@Override
	public Page<TaskToLightList> getTaskToLightLists(Pageable pageable, TaskToLightListStatus status) {
		Page<TaskToLightList> taskToLightLists;
		if (status == null) {
			taskToLightLists = taskToLightListRepository.findAll(pageable);
		} else {
			taskToLightLists = taskToLightListRepository.findByStatus(pageable, status);
		}

		Page<TaskToLightList> result = taskToLightLists;
		// Replaces each list's item collection in place with a plain ArrayList copy, so the
		// returned page holds the same list objects with new item lists.
		result.forEach(e -> {
			List<TaskToLightListItem> items = new ArrayList<>(e.getItems());
			e.setItems(items);
		});

		return result;
	}

	@Override
	public TaskToLightList getTaskToLightList(Long id) {
		// Returns null when no list has the id.
		TaskToLightList taskToLightList = taskToLightListRepository.findOne(id);
		if (taskToLightList == null) {
			return null;
		}

		List<TaskToLightListItem> items = new ArrayList<>(taskToLightList.getItems());
		taskToLightList.setItems(items);

		return taskToLightList;
	}

	@Override
	@Transactional
	@LicenseRequired(LicenseFeature.FEATURE_TASK_MANAGEMENT)
	public TaskToLightList saveTaskToLightList(TaskToLightList taskToLightList) {
		return taskToLightListRepository.save(taskToLightList);
	}

	@Override
	@Transactional
	@LicenseRequired(LicenseFeature.FEATURE_TASK_MANAGEMENT)
	public TaskToLightList createTaskToLightList(String listName, String outputFileName, List<String> itemIds, List<TaskToLightListTask> tasks) {
		// The new list gets a null id, API as its source, NEW status, and the same current time
		// for both of its dates.
		TaskToLightList list = new TaskToLightList(null, listName, TaskToLightSource.API, new Date(),
				new Date(), TaskToLightListStatus.NEW, outputFileName, null, null);

		// The caller's task objects are reused and changed. Ids are cleared so they persist as new
		// rows, and each task is pointed back at the new list.
		for (TaskToLightListTask task : tasks) {
			task.setId(null);
			task.setTaskToLightList(list);
		}

		List<TaskToLightListItem> items = new ArrayList<>();
		// Each id becomes an item in UNKNOWN status, and duplicate ids become separate items.
		for (String itemId : itemIds) {
			items.add(new TaskToLightListItem(null, itemId, TaskToLightListItemStatus.UNKNOWN, null, null, list));
		}

		list.setTasks(tasks);
		list.setItems(items);


		// A call through this does not pass the Spring proxy, so the outer method's own
		// transaction and license check are what cover the save.
		return this.saveTaskToLightList(list);
	}

	@Override
	@Transactional
	@LicenseRequired(LicenseFeature.FEATURE_TASK_MANAGEMENT)
	public void resetTaskToLightList(final Long id) {
		// The id must exist; otherwise findOne returns null and the next line fails with
		// NullPointerException.
		TaskToLightList taskToLightList = taskToLightListRepository.findOne(id);
		taskToLightList.setStatus(TaskToLightListStatus.NEW);
		taskToLightList.setChanged(new Date());

		// Each item goes back to UNKNOWN, with its task values and status time cleared.
		for (TaskToLightListItem taskToLightListItem : taskToLightList.getItems()) {
			taskToLightListItem.setTaskValues(null);
			taskToLightListItem.setStatusUpdatedTime(null);
			taskToLightListItem.setStatus(TaskToLightListItemStatus.UNKNOWN);
		}

		this.saveTaskToLightList(taskToLightList);
	}

	@Override
	@Transactional
	public void removeTaskToLightList(Long id) {
		taskToLightListRepository.delete(id);
	}

	@Override
	@Transactional
	public void removeExpiredTaskToLightLists() {
		long days = systemParameter.getInt(SystemParameters.BACK_OFFICE_HISTORY);
		// days is a long, so the product cannot overflow int. For example, 30 days is
		// 2,592,000,000 ms, which is above the int maximum.
		long milliseconds = days * 24 * 60 * 60 * 1000;
		Date threshold = new Date(dateTimeService.getCurrentTimeMillis() - milliseconds);
		Iterable<TaskToLightList> expired = taskToLightListRepository.findByCreatedBefore(threshold);
		// Deletes every list created before the threshold, together with whatever the entity
		// mapping cascades.
		taskToLightListRepository.delete(expired);
	}

	@Override
	@Transactional
	public void changeListStatus(Long id, TaskToLightListStatus status) {
		// The list must exist. Changes to the managed entity are written at transaction commit,
		// with no explicit save.
		TaskToLightList taskToLightList = taskToLightListRepository.findOne(id);
		taskToLightList.setStatus(status);
		taskToLightList.setChanged(dateTimeService.getCurrentDate());

		// The output file is written only for COMPLETED, after the new status and changed time are
		// set on the list.
		if (status == TaskToLightListStatus.COMPLETED) {
			taskToLightListOutputFileWriter.writeFile(taskToLightList);
		}
	}

	@Override
	@Transactional
	public void changeItemStatus(Long id, TaskToLightListItemStatus status, Map<Long, String> taskValues) {
		// The item must exist. Its task values are replaced as a whole by the given map.
		TaskToLightListItem taskToLightListItem = taskToLightListItemRepository.findOne(id);
		taskToLightListItem.setTaskValues(taskValues);
		taskToLightListItem.setStatus(status);
		taskToLightListItem.setStatusUpdatedTime(dateTimeService.getCurrentDate());
	}
}
