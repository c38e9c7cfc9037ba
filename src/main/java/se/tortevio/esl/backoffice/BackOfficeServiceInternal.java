/*
 * Package-internal extension of BackOfficeService. It adds operations to queue item and command
 * updates, save commands and their entries, and start the processing threads. It also covers
 * queries on command history and its statistics, such as affected items, labels and result counts,
 * plus ESL and link property updates and lookups of update status by id or by file name.
 */
package se.tortevio.esl.backoffice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

public interface BackOfficeServiceInternal extends BackOfficeService {

	void init();
    UpdateStatus updateItem(Item item, BackOfficeCommandSource inputSource);
    UpdateStatus updateItems(List<Item> itemList, BackOfficeCommandSource inputSource);
	void startProcessingThreads();
    void process();
    UpdateStatus queueUpdate(BackOfficeCommand backofficeCommand);
    BackOfficeCommand save(BackOfficeCommand backOfficeCommand);
    void save(BackOfficeCommandEntry command);
    void save(List<BackOfficeCommandEntry> batch);
	void removeExpiredHistory();
	BackOfficeCommandHistory getLatestHistory();
	BackOfficeCommandHistory getHistoryById(long id);
	BackOfficeCommandHistory getHistoryByName(String name);
	/**
	 * Returns one Spring Data page of history, selected by page index.
	 */
	Page<BackOfficeCommandHistory> getCommandHistory(int page);
	long getItemsAffected(BackOfficeCommandHistory backOfficeCommand);
	long getEslsAffected(BackOfficeCommandHistory backOfficeCommand);
	long getNumberOfRecords(BackOfficeCommandHistory backOfficeCommand);
    Collection<String> getCommandTypes(BackOfficeCommandHistory history);
	Map<ResultCode, Long> getUpdateStatusCounts(BackOfficeCommandHistory backOfficeCommand);
	long getNumberOfRecordsProcessed(BackOfficeCommandHistory backOfficeCommand);
	List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory backOfficeCommand);
	Map<ESLState, Long> getEslStateCounts(BackOfficeCommandHistory backOfficeCommand);
	void resultWatchdog();
	/**
	 * Both property update methods return a String and declare checked exceptions for an invalid
	 * barcode or an unknown device type, which callers must handle.
	 */
	String updateEslProperties(List<ESL> esls) throws InvalidBarcodeException, UnknownDeviceTypeException;
    String updateLinkProperties(List<ESL> esls) throws InvalidBarcodeException, UnknownDeviceTypeException;
	/**
	 * The fully qualified type tells this UpdateStatus apart from the one in this package, which
	 * the update and queue methods return.
	 */
	se.tortevio.basesupport.pojo.general.UpdateStatus getUpdateStatus(int updateStatusId);
	se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatusByFileName(String filename);
}
