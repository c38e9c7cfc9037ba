/*
 * Records and reports the history of back-office commands. Commands and their entries are saved as
 * history records, and each label's state is added and updated by entry id and barcode. The
 * reporting methods derive counts, affected labels, transmission end and status for one command
 * history. History pages are requested by number, either as a Spring Data Page or as a
 * HistoryPage.
 */
package se.tortevio.esl.backoffice;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

public interface BackOfficeHistoryService {

	BackOfficeCommandHistory saveBackOfficeCommandHistory(BackOfficeCommandHistory backOfficeCommandHistory);

	BackOfficeCommandEntryHistory saveBackOfficeCommandEntryHistory(BackOfficeCommandEntryHistory backOfficeCommandEntryHistory);

	void setResultCode(Long id, ResultCode resultCode);

	void setLabelsAffected(BackOfficeCommandEntryHistory backOfficeCommandEntryHistory, int labelsAffected);

	void removeExpiredHistory();

	BackOfficeCommandHistory getLatest();

	BackOfficeCommandHistory getById(long id);

	BackOfficeCommandHistory getByName(String name);

	/**
	 * addEsl and updateEsl take the same key, an entry id plus a barcode, and the label's new
	 * ESLState.
	 */
	void addEsl(Long backofficeUpdateEntryId, ValidESLBarcode barcode, ESLState state);

	void updateEsl(Long backofficeUpdateEntryId, ValidESLBarcode barcode, ESLState state);

	/**
	 * A Spring Data Page carries the total element and page counts as well as the content.
	 */
	Page<BackOfficeCommandHistory> getAllHistory(int pageNumber);

	/**
	 * These return long, so counts for large commands do not overflow an int.
	 */
	long getEslsAffected(BackOfficeCommandHistory command);

	long getItemsAffected(BackOfficeCommandHistory command);

	long getRecords(BackOfficeCommandHistory command);

	Collection<String> getCommandTypes(BackOfficeCommandHistory command);

	/**
	 * Maps each result code, or each label state below, to how many records carry it.
	 */
	Map<ResultCode, Long> getStatusCounts(BackOfficeCommandHistory command);

	List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory command);

	Map<ESLState, Long> getStateCounts(BackOfficeCommandHistory command);

	void setDone(BackOfficeCommandHistory commandHistory);

	Date getTransmissionEnd(BackOfficeCommandHistory commandHistory);

	void setPriceChange(Long id);

	HistoryPage getHistoryPage(int pageNo);

	/**
	 * Status can be asked for from a loaded history entity or from a raw id.
	 */
	BackOfficeCommandStatus getBackOfficeCommandStatus(BackOfficeCommandHistory commandHistory);

	BackOfficeCommandStatus getBackOfficeCommandStatus(long currentId);

	void prepareAdd(BackOfficeCommandEntry backOfficeCommandEntry);

	void afterAdd(BackOfficeCommandEntry entry);

	void removeUnnecessaryLock(Long backOfficeCommandEntryId);
}
