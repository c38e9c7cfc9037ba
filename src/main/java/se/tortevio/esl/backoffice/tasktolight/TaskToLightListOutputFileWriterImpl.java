/*
 * Writes a task-to-light list to its output file as comma-separated text, with one line per item.
 * For every task of the list, in list order, each line repeats the list id, item id, task property
 * name and the item's value for that task, each CSV-escaped. Any failure while opening or writing
 * is logged and rethrown as a runtime exception.
 */
package se.tortevio.esl.backoffice.tasktolight;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;

@Service("TaskToLightListOutputFileWriter")
public class TaskToLightListOutputFileWriterImpl implements TaskToLightListOutputFileWriter {
	private static final Logger log = LogManager.getLogger(TaskToLightListOutputFileWriterImpl.class);


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFile(TaskToLightList taskToLightList) {

		Map<Long, TaskToLightListTask> tasks = new HashMap<>();
		for (TaskToLightListTask task : taskToLightList.getTasks())
			tasks.put(task.getId(), task);

		// Both the writer and its stream are closed when the block ends, even when writing fails.
		try (OutputStream os = new FileOutputStream(taskToLightList.getOutputFileName()); OutputStreamWriter writer = new OutputStreamWriter(os);) {

			for (TaskToLightListItem item : taskToLightList.getItems()) {
				// The flag puts a comma between task groups but not before the first one, so tasks
				// A and B give list,item,A,valueA,list,item,B,valueB on a single line.
				boolean first = true;
				for (TaskToLightListTask task : taskToLightList.getTasks()) {
					if (!first)
						writer.write(",");
					first = false;
					StringEscapeUtils.escapeCsv(writer, Long.toString(taskToLightList.getId()));
					writer.write(",");
					StringEscapeUtils.escapeCsv(writer, item.getItemId());
					writer.write(",");
					StringEscapeUtils.escapeCsv(writer, task.getProperty().getName());
					writer.write(",");
					// Values are looked up by task id, so each item's map must be keyed by the
					// same ids as the list's tasks.
					StringEscapeUtils.escapeCsv(writer, item.getTaskValues().get(task.getId()));
				}
				writer.write(System.lineSeparator());
			}
			log.debug("L44484 : Task to light list output file {} written.", taskToLightList.getOutputFileName());
		}
		catch(Exception e) {
			// The failure is rethrown, so the caller's transaction does not commit the list as
			// completed without its file.
			log.debug("L44485 : Failed to write Task to light list output file: " + taskToLightList.getOutputFileName(), e);
			throw new PricerRuntimeException("Failed to write Task to light list output file: " + taskToLightList.getOutputFileName(), e);
		}
	}

}
