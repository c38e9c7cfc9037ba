/*
 * Records the history of back-office command runs in three linked tables (one row per command,
 * rows per command entry, and rows per label touched by an entry) and reads it back as counts and
 * page summaries. Writers set result codes, label counts, price-change flags and done times on
 * these rows, and removeExpiredHistory deletes rows older than a configured number of days. An
 * in-memory map of semaphores orders label writes: prepareAdd creates a closed gate for an entry
 * id, addEsl waits on it, and afterAdd or removeUnnecessaryLock opens it. getHistoryPage and
 * getBackOfficeCommandStatus combine the count queries into BackOfficeCommandStatus objects.
 */
package se.tortevio.esl.backoffice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEslHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryHistoryRepository;
import se.tortevio.jpa.repositories.BackOfficeCommandEslHistoryRepository;
import se.tortevio.jpa.repositories.BackOfficeCommandHistoryRepository;

@Service
public class BackOfficeHistoryServiceImpl implements BackOfficeHistoryService {

	private static final Logger log = LogManager.getLogger(BackOfficeHistoryServiceImpl.class);

	@Autowired
	private BackOfficeCommandHistoryRepository backOfficeCommandHistoryRepository;
	@Autowired
	private BackOfficeCommandEntryHistoryRepository backOfficeCommandEntryHistoryRepository;
	@Autowired
	private BackOfficeCommandEslHistoryRepository backOfficeCommandEslHistoryRepository;
	@Autowired
	private SystemParameterInternal systemParameter;
	@Autowired
	private DateTimeService dateTimeService;

	/**
	 * Maps an entry id to its gate semaphore; prepareAdd fills it and addEsl or
	 * removeUnnecessaryLock empties it. A waiter blocked in addEsl can only be freed by another
	 * thread calling afterAdd, so the map is a concurrent one.
	 */
	private Map<Long, Semaphore> lockHashMap = new ConcurrentHashMap<>();

	@Override
	@Transactional
	public BackOfficeCommandHistory saveBackOfficeCommandHistory(BackOfficeCommandHistory backOfficeCommandHistory) {
		return backOfficeCommandHistoryRepository.save(backOfficeCommandHistory);
	}

	@Override
	@Transactional
	public BackOfficeCommandEntryHistory saveBackOfficeCommandEntryHistory(
			BackOfficeCommandEntryHistory backOfficeCommandEntryHistory) {
		return backOfficeCommandEntryHistoryRepository.save(backOfficeCommandEntryHistory);
	}

	@Override
	@Transactional
	public void setResultCode(Long id, ResultCode resultCode) {
		backOfficeCommandEntryHistoryRepository.updateResultCode(id, resultCode);
	}

	@Override
	@Transactional
	public void setLabelsAffected(BackOfficeCommandEntryHistory backOfficeCommandEntryHistory, int labelsAffected) {
		// Only the entity's id is used; the count is written by a repository update query and the
		// passed entity is not changed here.
		backOfficeCommandEntryHistoryRepository.updateLabelsAffected(backOfficeCommandEntryHistory.getId(), labelsAffected);
	}

	@Override
	@Transactional
	public void removeExpiredHistory() {
		// The value is cast to long before multiplying so the product cannot overflow int: 30 days
		// gives 30 * 86,400,000 = 2,592,000,000 ms, which is past the int maximum.
		long days = (long) systemParameter.getInt(SystemParameters.BACK_OFFICE_HISTORY);
		long milliseconds = days * 24 * 60 * 60 * 1000;
		Date threshold = new Date(dateTimeService.getCurrentTimeMillis() - milliseconds);

		List<Long> ids = backOfficeCommandHistoryRepository.findIdByFileProcessingStartedBefore(threshold);
		for (Long id : ids) {
			backOfficeCommandEntryHistoryRepository.deleteByBackOfficeCommandHistoryId(id);
			backOfficeCommandHistoryRepository.delete(id);
		}

		// This runs after the loop, so the smallest entry-history id it reads comes from the
		// entries left after this purge.
		backOfficeCommandEslHistoryRepository.deleteByBackOfficeCommandEntryHistoryId(backOfficeCommandEntryHistoryRepository.getMinId());
	}

	@Override
	public BackOfficeCommandHistory getLatest() {
		// Requests a first page holding a single row; an empty result means there is no history
		// yet, and null is returned.
		List<BackOfficeCommandHistory> latest = backOfficeCommandHistoryRepository.findLatest(new PageRequest(0, 1));
		if (latest.isEmpty()) {
			return null;
		}
		return latest.get(0);
	}

	@Override
	public BackOfficeCommandHistory getById(long id) {
		return backOfficeCommandHistoryRepository.findOne(id);
	}

	@Override
	public BackOfficeCommandHistory getByName(String name) {
		// Only all-digit names are treated as ids: "42" loads command 42, while "abc" or an empty
		// name returns null. A digit string too long for a long makes Long.parseLong throw
		// NumberFormatException.
		if (name.matches("^\\d+$")) {
			return getById(Long.parseLong(name));
		}
		return null;
	}

	@Override
	@Transactional
	public void addEsl(Long backofficeUpdateEntryId, ValidESLBarcode barcode, ESLState state) {
		// A missing semaphore means no gate is pending for this entry, or it was already opened
		// and removed, so the row is saved at once.
		Semaphore semaphore = lockHashMap.get(backofficeUpdateEntryId);
		if (semaphore != null) {
			try {
				// Blocks until afterAdd or removeUnnecessaryLock releases permits for this id;
				// both release 10000 at once so that every waiting label can pass.
				semaphore.acquire();
			} catch (InterruptedException e) {
				log.error("L44691 : Interrupted");
				// Thread.interrupted() clears the interrupt flag, and the method returns without
				// saving the label row.
				Thread.interrupted();
				return;
			}
			// The first waiter through removes the gate, so later calls for the same entry skip
			// the wait.
			lockHashMap.remove(backofficeUpdateEntryId);
		}

		BackOfficeCommandEntryHistory commandEntry = backOfficeCommandEntryHistoryRepository.findOne(backofficeUpdateEntryId);
		backOfficeCommandEslHistoryRepository.save(new BackOfficeCommandEslHistory(barcode, state, commandEntry, dateTimeService.getCurrentDate()));
	}

	@Override
	@Async
	@Transactional
	public void updateEsl(Long backofficeUpdateEntryId, ValidESLBarcode barcode, ESLState state) {
		// Runs on another thread because of @Async, and the row must already exist;
		// BackOfficePlLifeCycleCallbacks waits for its addEsl before calling here. No save call is
		// made because the loaded entity is managed, and the transaction writes the changes on
		// commit.
		BackOfficeCommandEslHistory entity = backOfficeCommandEslHistoryRepository.findByUpdateIdAndBarcode(backofficeUpdateEntryId, barcode.getBarcode());
		entity.setState(state);
		entity.setTransmissionEndTime(dateTimeService.getCurrentDate());

	}

	@Override
	public Page<BackOfficeCommandHistory> getAllHistory(int pageNumber) {
		return backOfficeCommandHistoryRepository.findAll(new PageRequest(pageNumber, 20,
				new Sort(Sort.Direction.DESC, "fileProcessingStarted")));
	}

	@Override
	public long getEslsAffected(BackOfficeCommandHistory command) {
		return backOfficeCommandEslHistoryRepository.countByCommand(command);
	}

	@Override
	public long getItemsAffected(BackOfficeCommandHistory command) {
		return backOfficeCommandEntryHistoryRepository.countItemUpdatesByCommand(command);
	}

	@Override
	public long getRecords(BackOfficeCommandHistory command) {
		return backOfficeCommandEntryHistoryRepository.countRecordsByCommand(command);
	}

	@Override
	public Collection<String> getCommandTypes(BackOfficeCommandHistory command) {
		return backOfficeCommandEntryHistoryRepository.getTypes(command);
	}

	@Override
	public Map<ResultCode, Long> getStatusCounts(BackOfficeCommandHistory command) {
		Map<ResultCode, Long> ret = new HashMap<>();
		// Each row holds a result code and its count; rows with a null code are dropped.
		for (Object[] objects : backOfficeCommandEntryHistoryRepository.getStatusCounts(command)) {
			ResultCode resultCode = (ResultCode) objects[0];
			Long value = (Long) objects[1];
			if (resultCode != null) {
				ret.put(resultCode, value);
			}
		}
		return ret;

	}

	@Override
	public List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory command) {
		List<ItemEslLinkStatus> ret = new ArrayList<>();
		ItemEslLinkStatus current = null;
		// Rows with the same barcode are merged only when they are adjacent, so the query's
		// ordering decides the grouping. Rows (A,i1),(A,i2),(B,i3) give A with items i1 and i2,
		// and B with i3. The state kept is the one from the first row of each barcode.
		for (Object[] objects : backOfficeCommandEslHistoryRepository.getEslLinkAndStatus(command)) {
			String barcode = (String) objects[0];
			String itemId = (String) objects[1];
			ESLState state = (ESLState) objects[2];
			if (current != null && current.getBarcode().equals(barcode)) {
				current.getItemId().add(itemId);
			} else {
				// The singleton list is copied into an ArrayList because later rows add item ids
				// to it, and a singleton list cannot grow.
				current = new ItemEslLinkStatus(barcode, new ArrayList<>(Collections.singletonList(itemId)), state);
				ret.add(current);
			}
		}
		return ret;
	}

	@Override
	public Map<ESLState, Long> getStateCounts(BackOfficeCommandHistory command) {
		Map<ESLState, Long> ret = new HashMap<>();
		for (Object[] objects : backOfficeCommandEslHistoryRepository.getStatusCounts(command)) {
			ESLState eslState = (ESLState) objects[0];
			Long value = (Long) objects[1];
			if (eslState != null) {
				ret.put(eslState, value);
			}
		}
		return ret;
	}

	@Override
	@Transactional
	public void setDone(BackOfficeCommandHistory commandHistory) {
		backOfficeCommandHistoryRepository.setDone(commandHistory, dateTimeService.getCurrentCalendar());
	}

	@Override
	public Date getTransmissionEnd(BackOfficeCommandHistory commandHistory) {
		return backOfficeCommandEslHistoryRepository.getTransmissionEnd(commandHistory);
	}

	@Override
	@Transactional
	public void setPriceChange(Long id) {
		backOfficeCommandEntryHistoryRepository.updatePriceChange(id, true);
	}


	@Override
	@Transactional(readOnly = true)
	public HistoryPage getHistoryPage(int pageNo) {
		List<BackOfficeCommandStatus> commandStatusList = new ArrayList<>();
		Page<BackOfficeCommandHistory> commandHistoryList = getAllHistory(pageNo);
		int historyTotalPages = commandHistoryList.getTotalPages();
		for (BackOfficeCommandHistory commandHistory : commandHistoryList) {
			BackOfficeCommandStatus commandStatus = getBackOfficeCommandStatus(commandHistory);
			commandStatusList.add(commandStatus);
		}
		return new HistoryPage(commandStatusList, historyTotalPages);
	}

	@Override
	@Transactional(readOnly = true)
	public BackOfficeCommandStatus getBackOfficeCommandStatus(BackOfficeCommandHistory commandHistory) {
		Map<ESLState, Long> stateCounts = getStateCounts(commandHistory);
		Map<ResultCode, Long> statusCounts = getStatusCounts(commandHistory);
		long failed = 0;
		// Sums the counts of every result code whose isFailed() is true; two failing codes with
		// counts 3 and 2 give failed = 5.
		for (Map.Entry<ResultCode, Long> e : statusCounts.entrySet()) {
			if (e.getKey().isFailed()) {
				failed += e.getValue();
			}
		}
		long eslsAffected = getEslsAffected(commandHistory);
		long itemsAffected = getItemsAffected(commandHistory);
		long numberOfRecords = getRecords(commandHistory);
		Date startTime = commandHistory.getFileProcessingStarted();
		// The end time stays null until setDone has stored a completion time.
		Date endTime = commandHistory.getBackOfficeProcessingDone() == null ? null : commandHistory.getBackOfficeProcessingDone().getTime();
		Date transmissionEnd = getTransmissionEnd(commandHistory);
		String resultFileName = commandHistory.getResultFileName();
		// Drops everything up to and including the first colon when the colon is not the first
		// character: "src:out/res.txt" becomes "out/res.txt", and basename then gives "res.txt". A
		// leading colon is left in place.
		if (resultFileName != null && resultFileName.indexOf(':') > 0) {
			resultFileName = resultFileName.substring(resultFileName.indexOf(':') + 1);
		}
		return new BackOfficeCommandStatus(commandHistory.getId(), basename(commandHistory.getDataFileName()), basename(commandHistory.getMessageFileName()),
				basename(resultFileName), commandHistory.getSource(),
				numberOfRecords, failed, itemsAffected, eslsAffected, stateCounts, statusCounts, startTime, endTime, transmissionEnd, commandHistory.getDataFileSize());
	}

	@Override
	@Transactional(readOnly = true)
	public BackOfficeCommandStatus getBackOfficeCommandStatus(long currentId) {
		return getBackOfficeCommandStatus(getById(currentId));
	}

	@Override
	public void prepareAdd(BackOfficeCommandEntry backOfficeCommandEntry) {
		// Only ESL commands and item updates get a zero-permit gate; for any other entry type,
		// addEsl finds no semaphore and never waits.
		if (backOfficeCommandEntry instanceof BackOfficeEslCommand) {

			Semaphore semaphore = new Semaphore(0);
			lockHashMap.put(backOfficeCommandEntry.getId(), semaphore);

		} else if (backOfficeCommandEntry instanceof BackOfficeItemUpdate) {
			Semaphore semaphore = new Semaphore(0);
			lockHashMap.put(backOfficeCommandEntry.getId(), semaphore);
		}

	}

	@Override
	public void afterAdd(BackOfficeCommandEntry entry) {
		Semaphore semaphore = lockHashMap.get(entry.getId());

		if (semaphore != null) {
			// Releases permits for many waiting addEsl calls but leaves the map entry in place; an
			// addEsl call or removeUnnecessaryLock removes it later.
			semaphore.release(10000);
		}
	}

	@Override
	public void removeUnnecessaryLock(Long backOfficeCommandEntryId) {
		Semaphore semaphore = lockHashMap.get(backOfficeCommandEntryId);
		if (semaphore != null) {
			// Permits are still released below, so a queued thread is not left stuck once the map
			// entry is gone.
			if (semaphore.hasQueuedThreads()) {
				log.error("L45468 : Unnecessary locks removed with threads waiting (this should never happen)");
			}
			semaphore.release(10000);
			lockHashMap.remove(backOfficeCommandEntryId);
		}
	}

	private String basename(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Keeps only the last path element, so "/in/data.csv" becomes "data.csv"; null passes
		// through.
		return new File(fileName).toPath().getFileName().toString();
	}
}
