/*
 * Keeps an in-memory table of status values per subsystem and key, seeded from the repository at
 * construction and written back on a five-minute schedule when a persisted key has changed. A
 * one-minute schedule turns the cumulative PL counters into per-minute deltas and samples queue
 * lengths into rolling 15-slot buffers; getHistory copies those buffers and appends a live point
 * for the current, unfinished minute. It also caches the first page of back-office command history
 * behind a read-write lock and a validity flag: invalidateHistory refreshes the top entry in place
 * or clears the flag, and updateHistoryPage reloads the page while the flag is clear.
 * getBackOfficeStatus merges the table, the history series and a command page into one result.
 */
package se.tortevio.esl.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.general.BackofficeStatus;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.BackOfficeHistoryService;
import se.tortevio.esl.backoffice.HistoryPage;
import se.tortevio.jpa.entity.ServerStatusEntity;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.repositories.ServerStatusRepository;

@Service("ServerStatus")
public class ServerStatusServiceImpl implements ServerStatusServiceInternal {

	private static final Logger log = LogManager.getLogger(ServerStatusServiceImpl.class);

	private ServerStatusRepository repo;
	/**
	 * Raised by setValue for keys marked persist and cleared by persist with getAndSet, so a
	 * change made while persist is writing raises it again and is picked up on the next run.
	 */
	public AtomicBoolean persistedChange = new AtomicBoolean(false);

	private static final int DELAY = 60 * 1000; // 1 minute
	/**
	 * Each buffer holds this many points; CircularFifoBuffer drops its oldest element once full,
	 * so the series cover the last 15 snapshots.
	 */
	private static final int NUMBER_OF_DATA_POINTS = 15;

	/**
	 * Counter values seen at the previous snapshot; a sample is the counter minus these. They
	 * start at 0, so the first snapshot records the whole counter, including any value loaded from
	 * the repository.
	 */
	private long lastQueuedRequests = 0;
	private long lastProcessedRequests = 0;
	private long lastTransmittedRequests = 0;

	private Collection<Number> queuedRequestStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> processedRequestStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> transmittedRequestStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> plRequestCountStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> plRequestWorkerCountStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	private Collection<Number> plftRequestCountStatistics = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);
	/**
	 * Each element is a {timestamp, value} pair added by setMinuteSnapshotValue.
	 */
	private Collection<Number[]> transmissionEfficiency = new CircularFifoBuffer(NUMBER_OF_DATA_POINTS);

	/**
	 * Published by updateHistoryPage together with commandStatusHistoryPage; readers copy the page
	 * under the read lock.
	 */
	private  volatile int historyTotalPages;
	private volatile List<BackOfficeCommandStatus> commandStatusHistoryPage = new ArrayList<BackOfficeCommandStatus>();

	/**
	 * False means the cached page must be reloaded; updateHistoryPage sets it to true before
	 * loading, so only one caller does the query.
	 */
	private volatile boolean historyPageValid = false;
	private ReentrantReadWriteLock historyPageLock = new ReentrantReadWriteLock();

	/**
	 * The constructor puts an inner map for every subsystem, so get(subsystem) in getValue and
	 * setValue is never null.
	 */
	private Map<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey, Object>> statusMap = new ConcurrentHashMap<>();

	@Autowired
	public ServerStatusServiceImpl(ServerStatusRepository repo) {
		// Builds the inner maps and zero defaults first, so stored rows overwrite the defaults
		// rather than the reverse.
		this();
		this.repo = repo;
		// Each stored value is parsed with Long.parseLong, so a non-numeric row fails
		// construction. Loading goes through setValue and raises persistedChange; the first
		// persist run then finds the rows equal and saves nothing.
		StreamSupport.stream(repo.findAll().spliterator(), false)
				.forEach(e -> setValue(e.getSubsystem(), e.getKey(), Long.parseLong(e.getValue())));
	}

	public ServerStatusServiceImpl() {
		Arrays.stream(ServerStatusSubsystem.values()).forEach(s -> statusMap.put(s, new ConcurrentHashMap<>()));
		// These defaults let snapshot and getHistory unbox the values as Long without meeting null
		// before any real value arrives.
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS, 0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED, 0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED, 0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH, 0L);
		setValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH, 0L);
		setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WORK_QUEUE_LENGTH, 0L);

		// Create some empty dummy statistics series
		for (int i = 0; i < NUMBER_OF_DATA_POINTS; i++) {
			// Pre-fills every buffer so the series always hold 15 points. The first three get
			// Integer zeros and the rest Long zeros, matching the int deltas and Long levels added
			// later.
			queuedRequestStatistics.add(0);
			processedRequestStatistics.add(0);
			transmittedRequestStatistics.add(0);
			plRequestCountStatistics.add(0L);
			plRequestWorkerCountStatistics.add(0L);
			plftRequestCountStatistics.add(0L);
			Number[] transmissionEfficiencyArray = {0L, 0L};
			transmissionEfficiency.add(transmissionEfficiencyArray);
		}

	}

	@Override
	public void setValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object value) {
		// This pair lives in the transmissionEfficiency buffer, not in statusMap, and is only
		// written through setMinuteSnapshotValue.
		if (subsystem == ServerStatusSubsystem.PLFT &&
			key == ServerStatusKey.TRANSMISSION_EFFICIENCY) {
			throw new IllegalArgumentException("Internal error, not valid for PLFT/TRANSMISSION_EFFICIENCY at present." +
																				 " Use MinuteSnapshot API.");
		}
		// ConcurrentHashMap rejects null values, so null is stored as an empty string; persist
		// then writes it as an empty string.
		if (value == null) {
			value = "";
		}
		if (key.isPersist()) {
			persistedChange.getAndSet(true);
		}
		statusMap.get(subsystem).put(key, value);
	}

	/**
	 * Allows transmission efficiency statistics to be added to the rolling minute snapshots
	 */
	@Override
	public void setMinuteSnapshotValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object value,
																		 long timestamp) {
		// WARNING If using this API for any other purpose, you'll have to figure a more generic
		// way of adding to minute snapshots zip sets.
		if (subsystem == ServerStatusSubsystem.PLFT &&
			key == ServerStatusKey.TRANSMISSION_EFFICIENCY) {
			// The cast requires an Integer value; any other type throws ClassCastException.
			Number[] transmissionEfficiencyArray = {timestamp, (int)value};
			transmissionEfficiency.add(transmissionEfficiencyArray);
		} else {
			throw new IllegalArgumentException("Internal error, not valid for this subsystem/key." +
																				 " Only valid for PLFT/TRANSMISSION_EFFICIENCY at present.");
		}
	}

	@Override
	@Scheduled(initialDelay = DELAY, fixedDelay = DELAY)
	public void snapshot() {
		// The casts require these keys to hold Long values. Example: counter 120, previous 100, so
		// 20 is appended and 120 becomes the new baseline. The delta is narrowed to int.
		Long queuedRequests = (Long) getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS);
		int diff = (int) (queuedRequests - lastQueuedRequests);
		lastQueuedRequests = queuedRequests;
		queuedRequestStatistics.add(diff);
		Long processedRequests = (Long) getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED);
		diff = (int) (processedRequests - lastProcessedRequests);
		lastProcessedRequests = processedRequests;
		processedRequestStatistics.add(diff);
		Long transmittedRequests = (Long) getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED);
		diff = (int) (transmittedRequests - lastTransmittedRequests);
		lastTransmittedRequests = transmittedRequests;
		transmittedRequestStatistics.add(diff);
		// Queue lengths are levels rather than counters, so they are sampled as they stand.
		Long requestCount = (Long) getValue(ServerStatusSubsystem.PL,
																				ServerStatusKey.QUEUE_LENGTH);
		plRequestCountStatistics.add(requestCount);
		requestCount = (Long) getValue(ServerStatusSubsystem.PL,
																				ServerStatusKey.WORK_QUEUE_LENGTH);
		plRequestWorkerCountStatistics.add(requestCount);
		requestCount = (Long) getValue(ServerStatusSubsystem.PLFT,
																				ServerStatusKey.WORK_QUEUE_LENGTH);
		plftRequestCountStatistics.add(requestCount);
	}

	@Override
	@Scheduled(initialDelay = DELAY * 5, fixedDelay = DELAY * 5)
	@Transactional(readOnly = false)
	public void persist() {
		if (persistedChange.getAndSet(false)) {
			// For every key marked persist, writes each subsystem that holds a value for it.
			Arrays.stream(ServerStatusKey.values()).filter(ServerStatusKey::isPersist).forEach(k -> Arrays
					.stream(ServerStatusSubsystem.values()).filter(s -> getValue(s, k) != null).forEach(s -> persist(s, k)));
		}
	}

	/**
	 * Creates the row when none exists and saves only when the string form differs from the stored
	 * value, so unchanged values cost no write.
	 */
	private void persist(ServerStatusSubsystem s, ServerStatusKey k) {
		ServerStatusEntity ent = repo.findOneBySubsystemAndKey(s, k);
		if (ent == null) {
			ent = new ServerStatusEntity(s, k);
		}
		String newVal = getValue(s, k).toString();
		if (!Objects.equals(newVal, ent.getValue())) {
			ent.setValue(newVal);
			repo.save(ent);
		}
	}

	@Override
	public Map<String, Collection> getHistory() {
		HashMap<String, Collection> historyMap = new HashMap<>();

		// Copies the buffer and appends the delta since the last snapshot without moving the
		// baseline, giving 16 points. Example: 15 samples, counter 130, baseline 120, so 10 is
		// appended.
		List<Number> tmpList = new ArrayList<Number>(queuedRequestStatistics);
		Long queuedRequests = (Long) getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS);
		int diff = (int) (queuedRequests - lastQueuedRequests);
		tmpList.add(diff);

		historyMap.put("queuedRequests", tmpList);

		tmpList = new ArrayList<Number>(processedRequestStatistics);
		Long processedRequests = (Long) getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED);
		diff = (int) (processedRequests - lastProcessedRequests);
		tmpList.add(diff);

		historyMap.put("processedRequests", tmpList);

		tmpList = new ArrayList<Number>(transmittedRequestStatistics);
		Long transmittedRequests = (Long) getValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED);
		diff = (int) (transmittedRequests - lastTransmittedRequests);
		tmpList.add(diff);

		historyMap.put("transmittedRequests", tmpList);

		List<Number> tmpList2 = new ArrayList<Number>(plRequestCountStatistics);
		Long requestCount = (Long) getValue(ServerStatusSubsystem.PL,
																				ServerStatusKey.QUEUE_LENGTH);
		tmpList2.add(requestCount);

		historyMap.put("plRequestCount", tmpList2);

		tmpList2 = new ArrayList<Number>(plRequestWorkerCountStatistics);
		requestCount =(Long) getValue(ServerStatusSubsystem.PL,
																	 ServerStatusKey.WORK_QUEUE_LENGTH);
		tmpList2.add(requestCount);

		historyMap.put("plRequestWorkerCount", tmpList2);

		tmpList2 = new ArrayList<Number>(plftRequestCountStatistics);
		requestCount = (Long) getValue(ServerStatusSubsystem.PLFT,
																		 ServerStatusKey.WORK_QUEUE_LENGTH);
		tmpList2.add(requestCount);

		historyMap.put("plftRequestCount", tmpList2);

		// No live point is appended here; the list holds only the buffered pairs.
		List<Number[]> tmpList3 = new ArrayList<Number[]>(transmissionEfficiency);

		historyMap.put("transmissionEfficiency", tmpList3);

		return historyMap;
	}

	@Override
	public Object getValue(ServerStatusSubsystem subsystem, ServerStatusKey key) {
		return statusMap.get(subsystem).get(key);
	}

	@Override
	public boolean isBackOfficeBusy() {

		// Defaults cover keys never set, but a value stored with another type, such as the empty
		// string that stands for null, fails the Number or Boolean cast.
		Number plRequestQueueLength = (Number) getValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH,0);
		Number backOfficeQueueLength = (Number) getValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, 0);
		boolean dataFileInProgress = (Boolean) getValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
		boolean backOfficeInProgress = (Boolean) getValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, false);

		return plRequestQueueLength.intValue() > 0 || backOfficeQueueLength.intValue() > 0 || dataFileInProgress || backOfficeInProgress;
	}

	/**
	 * Returns the default only when the key is absent from the subsystem's map.
	 */
	private Object getValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object defaultValue) {
		Object ret = getValue(subsystem, key);
		if (ret == null) {
			return defaultValue;
		}
		return ret;
	}

	@Override
	@Transactional(readOnly = true)
	public BackofficeStatus getBackOfficeStatus(int pageNo) {
		Map<String, Collection> historyMap = getHistory();
		Map<String, Map<String, Object>> resultStatus = new HashMap<>();
		// Builds name-keyed maps so the result carries plain strings: subsystem name, then the
		// key's getKey string.
		Arrays.stream(ServerStatusSubsystem.values()).forEach(s -> resultStatus.put(s.name(), new HashMap<>()));
		statusMap.entrySet()
				.forEach(s -> s.getValue().entrySet().forEach(k -> resultStatus.get(s.getKey().name()).put(k.getKey().getKey(), k.getValue())));
		resultStatus.get(ServerStatusSubsystem.BACKOFFICE.name()).put("currentTime", System.currentTimeMillis());

		List<BackOfficeCommandStatus> commandStatusList;
		if (pageNo == 0) {
			// On the first request the page is loaded synchronously through this, which bypasses
			// the Spring proxy, so the reply is not empty.
			if (commandStatusHistoryPage.isEmpty()){
				updateHistoryPage();
			}

			// Calling through the bean goes via the Spring proxy, so @Async runs the refresh in
			// the background and this reply uses the page as it stands now.
			ServerStatusServiceInternal serverStatusService = PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class);
			serverStatusService.updateHistoryPage();

			ReadLock readLock = historyPageLock.readLock();
			readLock.lock();
			commandStatusList = new ArrayList(commandStatusHistoryPage);
			readLock.unlock();
		} else {
			// Pages other than the first are fetched on each call and not cached;
			// historyTotalPages still comes from the cached first page.
			BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);

			HistoryPage historyPage = backOfficeHistoryService.getHistoryPage(pageNo);
			commandStatusList = historyPage.getCommandStatusList();
		}

		return new BackofficeStatus(resultStatus, historyMap, commandStatusList, historyTotalPages);
	}

	@Override
	@Async
	@Transactional(readOnly = true)
	public void updateHistoryPage() {

		// The read lock cannot be upgraded in place, so the method releases it, takes the write
		// lock, checks the flag again because another thread may have claimed it meanwhile, then
		// downgrades by taking the read lock before releasing the write lock.
		ReadLock readLock = historyPageLock.readLock();
		WriteLock writeLock= historyPageLock.writeLock();

		readLock.lock();
		if(!historyPageValid){
			readLock.unlock();
			writeLock.lock();

			boolean computationRequired = false;
			if (!historyPageValid){
				historyPageValid = true;
				computationRequired = true;
			}
			readLock.lock();
			writeLock.unlock();

			// The query runs holding only the read lock, so other readers are not blocked while it
			// runs.
			if (computationRequired) {
				try {
					BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
					HistoryPage historyPage = backOfficeHistoryService.getHistoryPage(0);
					if (historyPage != null) {
						// The list and page count are swapped under the write lock, so a reader
						// copying the page sees either the old or the new list.
						readLock.unlock();
						writeLock.lock();
						commandStatusHistoryPage = historyPage.getCommandStatusList();
						historyTotalPages = historyPage.getHistoryPages();
						readLock.lock();
						writeLock.unlock();
					}
				} catch (RuntimeException | Error e) {
					// Clears the flag on failure so a later call retries the load, and releases
					// the read lock before rethrowing.
					historyPageValid = false;
					readLock.unlock();
					throw e;
				}
			}
		}
		readLock.unlock();
	}

	@Override
	@Transactional(readOnly = true)
	public void updateBackOfficeCommandHistory(long currentId){

		BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
		ReadLock lock = historyPageLock.readLock();
		lock.lock();
		try{
			// If the newest cached command is the current one, only that entry is reloaded and
			// replaced; otherwise a newer command exists and the page is marked for reload.
			if (commandStatusHistoryPage.iterator().hasNext() && commandStatusHistoryPage.iterator().next().getId() == currentId){
				BackOfficeCommandStatus commandStatus = backOfficeHistoryService.getBackOfficeCommandStatus(currentId);
				commandStatusHistoryPage.set(0, commandStatus);
			} else {
				historyPageValid = false;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	@Scheduled(initialDelay = DELAY, fixedDelay = DELAY)
	@Transactional
	public void invalidateHistory() {
		BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);

		// Runs every DELAY: takes the newest entry of page 0 and lets
		// updateBackOfficeCommandHistory decide between a refresh in place and invalidation.
		Page<BackOfficeCommandHistory> history = backOfficeHistoryService.getAllHistory(0);
		if (history.iterator().hasNext()){
			updateBackOfficeCommandHistory(history.iterator().next().getId());
		}
	}

	@Override
	public boolean isAlive(ServerStatusCheckLevel level) {
		// Only SIMPLE is handled; every other level is logged and throws.
		if (level == ServerStatusCheckLevel.SIMPLE) {
			return true;
		} else {
			log.error("E36926 : Internal error, unhandled ServerStatusCheckLevel: " + level);
			throw new IllegalArgumentException("Unhandled ServerStatusCheckLevel: " + level);
		}
	}

	@Override
	public Map<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey, Object>> getStatusMap() {
		// Returns the live map, so callers see later updates and can change its contents.
		return statusMap;
	}
}
