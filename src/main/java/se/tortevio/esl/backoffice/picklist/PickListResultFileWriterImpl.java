/*
 * Supplies the pick-list row formats for the base result file writer. An entry row is
 * "orderNumber,itemId,errorCode", and an error row leaves the item id empty, as
 * "orderNumber,,errorCode". Both rows end with CRLF.
 */
package se.tortevio.esl.backoffice.picklist;

import java.io.IOException;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import se.tortevio.esl.backoffice.ResultFileWriter;
import se.tortevio.esl.backoffice.pfi.PfiErrorCode;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;

@Component("PickListResultFileWriter")
public class PickListResultFileWriterImpl extends ResultFileWriter implements PickListResultFileWriter {

	private static final Logger log = LogManager.getLogger(PickListResultFileWriterImpl.class);

	@Override
	protected void writeRow(BackOfficeCommandEntry entry, Writer w) throws IOException, PfiException {
	
		String itemId = getItemId(entry);
		String orderNumber = getOrderNumber(entry);				
		
		w.write(orderNumber);
		w.write(',');
		w.write(itemId);		
		w.write(',');
		// The entry's result code is mapped through PfiErrorCode to the code text written in the
		// third column.
		String errorCode = PfiErrorCode.resolve(entry.getResultCode()).getErrorCode();
		w.write(errorCode);
		w.write("\r\n");
	}

	@Override
	protected void writeRow(BackOfficeCommand backOfficeCommand, ErrorRow errorRow, Writer w) throws IOException, PfiException {
		// Error rows have no entry of their own. The order number comes from the first entry of
		// the command, fetched as a page of size one. A command with no entries makes next() throw
		// NoSuchElementException.
		String orderNumber = getOrderNumber(backOfficeCommandEntryService.getByBackOfficeCommand(backOfficeCommand, new PageRequest(0, 1)).iterator().next());

		w.write(orderNumber);
		w.write(',');
		w.write(',');
		w.write(errorRow.errorCode.getErrorCode());
		w.write("\r\n");
	}

	/**
	 * Only BackOfficePickListEntry holds an order number. Any other entry type is logged and
	 * becomes a PfiException with UNKNOWN_ERROR, which aborts the row.
	 */
	private String getOrderNumber(BackOfficeCommandEntry entry) throws PfiException {
		if (entry instanceof BackOfficePickListEntry) {
			return ((BackOfficePickListEntry) entry).getOrderNumber();
		} else {
			log.error("L52721 : Unsupported command entry: " + entry.getClass().getSimpleName());
			throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unknown command entry.");
		}

	}

}
