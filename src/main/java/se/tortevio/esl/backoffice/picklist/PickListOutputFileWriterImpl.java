/*
 * Writes a completed pick list to its output file, one line per item. Each line holds the order
 * number, the item id and any actual item ids, all CSV-escaped and comma-separated. The writer
 * uses the platform default charset and line separator.
 */
package se.tortevio.esl.backoffice.picklist;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;

@Service("PickListOutputFileWriter")
public class PickListOutputFileWriterImpl implements PickListOutputFileWriter {

	private static final Logger log = LogManager.getLogger(PickListOutputFileWriterImpl.class);

	@Override
	public void writeFile(PickList pickList) {
		try (OutputStream os = new FileOutputStream(pickList.getOutputFileName());
			 OutputStreamWriter writer = new OutputStreamWriter(os)) {
			
			for (PickListItem item : pickList.getItems()) {
				// The order number is read through each item's owning pick list rather than from
				// the list passed in.
				StringEscapeUtils.escapeCsv(writer, item.getPickList().getOrderNumber());
				writer.write(",");
				StringEscapeUtils.escapeCsv(writer, item.getItemId());
				// Items that were skipped or unpicked have no actual item ids
				if (item.getActualItemIds() != null) {
					for (String actualItemId : item.getActualItemIds()) {
						writer.write(",");
						StringEscapeUtils.escapeCsv(writer, actualItemId);
					}
				}
				writer.write(System.lineSeparator());
			}
			
			log.debug("L44280 : Pick list output file {} written.", pickList.getOutputFileName());
		} catch (Exception ex) {
			log.debug("L44278 : Failed to write pick list output file: " + pickList.getOutputFileName(), ex);
		}

	}

}
