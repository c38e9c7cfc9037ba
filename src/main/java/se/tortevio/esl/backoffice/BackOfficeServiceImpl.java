/*
 * Turns item and label updates into back-office commands, queues them, and lets callers wait on
 * each command's result through a future. queueUpdate persists a command, registers an EslFuture
 * under its id in commandStatusMap and wakes the command thread; process takes the next stored
 * command, runs it through the processor, then completes and removes that future before triggering
 * response handling. The API label and link update methods validate every barcode's device type,
 * save a command named after a generated result file, save its entries pointing at it, and then
 * queue it. The remaining methods read command history into counts, legacy maps and UpdateStatus
 * objects, and a scheduled watchdog closes out incomplete commands when the server is idle.
 */
package se.tortevio.esl.backoffice;

import java.io.File;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.esl.util.EslFuture;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiEslUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLinkUpdate;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

/**
 * Registered as the Spring bean "BackOfficeService"; its collaborators arrive through the
 * injecting constructor.
 */
@Service("BackOfficeService")
public class BackOfficeServiceImpl implements BackOfficeServiceInternal {
	private static final Logger log = LogManager.getLogger(BackOfficeServiceImpl.class);
	private final BackOfficeCommandService backOfficeCommandService;
	private final BackOfficeResultThread backOfficeResultThread;
	private final BackOfficeCommandThread backOfficeCommandThread;
	private final BackOfficeCommandEntryService backOfficeCommandEntryService;
	private final BackOfficeCommandProcessor backOfficeCommandProcessor;
	private final BackOfficeHistoryService backOfficeHistoryService;
	private final PLLifeCycleService plLifeCycleService;
	private final BackOfficeStatisticsServiceInternal backOfficeStatisticsService;
	private final PickListServiceInternal pickListService;
	private final TaskToLightServiceInternal taskToLightService; 
	private final ServerStatusServiceInternal serverStatusService;
	private final PfiConfigurationService pfiConfigurationService;
	private final ItemServiceInternal itemService;
	private final PricerLabelValidationService validationService;
	/**
	 * Holds one pending future per command queued through queueUpdate, keyed by command id;
	 * process removes the entry when that command finishes. A command persisted without going
	 * through queueUpdate has no entry, so process just skips completion for it. The concurrent
	 * map lets callers add entries while the processing path removes them.
	 */
	private Map<Long, EslFuture<CommandResult>> commandStatusMap = new ConcurrentHashMap<>();
	/**
	 * Numbers API result files so two calls in the same millisecond still get distinct names, for
	 * example api<millis>_1.r7 and api<millis>_2.r7.
	 */
	private final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Shared by getFormattedDateTime to render start and end times in the legacy PFI info, for
	 * example as 2-digit month and day with 24-hour time.
	 */
	private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Autowired
	public BackOfficeServiceImpl(BackOfficeCommandService backOfficeCommandService, BackOfficeResultThread backOfficeResultThread,
			BackOfficeCommandThread backOfficeCommandThread, BackOfficeCommandEntryService backOfficeCommandEntryService,
			BackOfficeCommandProcessor backOfficeCommandProcessor, BackOfficeHistoryService backOfficeHistoryService,
			PLLifeCycleService plLifeCycleService, BackOfficeStatisticsServiceInternal backOfficeStatisticsService,
			PickListServiceInternal pickListService, TaskToLightServiceInternal taskToLightService, ServerStatusServiceInternal serverStatusService,
			PfiConfigurationService pfiConfigurationService, ItemServiceInternal itemService, PricerLabelValidationService validationService) {
		this.backOfficeCommandService = backOfficeCommandService;
		this.backOfficeResultThread = backOfficeResultThread;
		this.backOfficeCommandThread = backOfficeCommandThread;
		this.backOfficeCommandEntryService = backOfficeCommandEntryService;
		this.backOfficeCommandProcessor = backOfficeCommandProcessor;
		this.backOfficeHistoryService = backOfficeHistoryService;
		this.plLifeCycleService = plLifeCycleService;
		this.backOfficeStatisticsService = backOfficeStatisticsService;
		this.pickListService = pickListService;
		this.taskToLightService = taskToLightService;
		this.serverStatusService = serverStatusService;
		this.pfiConfigurationService = pfiConfigurationService;
		this.itemService = itemService;
		this.validationService = validationService;
	}

	@Override
	public void init() {
		backOfficeCommandService.removeIncompleteImports();
		backOfficeStatisticsService.initialize();
	}
	
	@Override
	public UpdateStatus updateItem(Item item, BackOfficeCommandSource sourceName) {
		List<BackOfficeCommandEntry> entries = new ArrayList<>();
		List<BackOfficePropertyUpdate> itemPropertyUpdates = createItemUpdateEntry(item);
		
		entries.add(new BackOfficeItemUpdate(item.getItemId().getItemId(), itemPropertyUpdates));
		return queueUpdate(sourceName, entries);
	}


	@Override
	public boolean updateItem(String itemId, Map<String, String> itemInfo) {
		try {
			ValidItemId validItemId = itemService.getValidItemId(itemId);

			Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<ItemPropertyName, ItemPropertyValue>();
			for (Map.Entry<String, String> e : itemInfo.entrySet()) {
				// Each map key becomes a property name with a null number, so
				// createItemUpdateEntry turns every entry into a named update rather than a
				// numbered one.
				ItemPropertyName itemPropertyName = new ItemPropertyName(e.getKey());
				properties.put(itemPropertyName, new ItemPropertyValue(itemPropertyName, null, e.getValue()));
			}

			List<String> sicList = new LinkedList<>();
			// The item carries a single SIC, taken from the validated id.
			sicList.add(validItemId.getSic());
			Item item = new Item(validItemId, properties, sicList);

			UpdateStatus updateStatus = updateItem(item, BackOfficeCommandSource.WEBINSTORE);
			// The future is completed inside process, once the command processor has handled this
			// command.
			CommandResult result = updateStatus.getUpdateResultFuture().get(5, TimeUnit.SECONDS);
			return (result != null);
		} catch (InterruptedException | ExecutionException ex) {
			log.error("L52624 : Failed to update item.", ex);
		} catch (TimeoutException ex) {
			log.debug("L52625 : Item update timed out.",ex);
		}
		
		return false;
	}

	/**
	 * Chooses the update kind per property. A property with number 5 and value "9.90" becomes a
	 * numbered update (5, "9.90"), while one with a null number becomes a named update under its
	 * property name.
	 */
	private List<BackOfficePropertyUpdate> createItemUpdateEntry(Item item) {
		List<BackOfficePropertyUpdate> itemPropertyUpdates = new ArrayList<>();
		for(ItemPropertyValue itemPropertyValue : item.getItemProperties().values()) {
			if (itemPropertyValue.getNumber() != null) {
				itemPropertyUpdates.add(new BackOfficeNumberedPropertyUpdate(itemPropertyValue.getNumber().intValue(), itemPropertyValue.getValue())); 
			} else {
				itemPropertyUpdates.add(new BackOfficeNamedPropertyUpdate(itemPropertyValue.getName().getName(), itemPropertyValue.getValue()));
			}
		}
		return itemPropertyUpdates;
	}
	
	@Override
	public UpdateStatus updateItems(List<Item> items, BackOfficeCommandSource sourceName) {
		List<BackOfficeCommandEntry> entries = new ArrayList<>();
		for (Item item: items) {
			List<BackOfficePropertyUpdate> itemPropertyUpdates = createItemUpdateEntry(item);
			entries.add(new BackOfficeItemUpdate(item.getItemId().getItemId(), itemPropertyUpdates));
		}
		return queueUpdate(sourceName, entries);
	}

	
	/**
	 * Wraps the entries in a new command for the given source and hands it to the command-level
	 * queueUpdate.
	 */
	public UpdateStatus queueUpdate(BackOfficeCommandSource sourceName, List<BackOfficeCommandEntry> entries) {
		BackOfficeCommand update = new BackOfficeCommand(sourceName, entries);
		return queueUpdate(update);
	}
	
	@Override
	public void startProcessingThreads() {
		backOfficeCommandService.startProcessingThreads();
		backOfficeResultThread.start();
	}

	@Override
	public void process() {
		BackOfficeCommand updateRequest = backOfficeCommandService.getNext();

		if (updateRequest == null)
			return;

		CommandResult commandResult = backOfficeCommandProcessor.process(updateRequest);

		EslFuture<CommandResult> eslFuture = commandStatusMap.remove(updateRequest.getId());

		if (eslFuture != null)
			eslFuture.done(commandResult);

		serverStatusService.updateBackOfficeCommandHistory(-1L);
		backOfficeResultThread.processResponses();
	}

	@Override
	public UpdateStatus queueUpdate(BackOfficeCommand update) {
		BackOfficeCommand backOfficeCommand = backOfficeCommandService.queueUpdate(update);
		EslFuture<CommandResult> eslFuture = new EslFuture<>();
		commandStatusMap.put(backOfficeCommand.getId(), eslFuture);
		backOfficeCommandThread.releaseSemaphore();
		return new UpdateStatus(eslFuture, backOfficeCommand.getId());
	}

	@Override
	public BackOfficeCommand save(BackOfficeCommand backOfficeUpdate) {
		return backOfficeCommandService.save(backOfficeUpdate);
	}

	@Override
	public void save(List<BackOfficeCommandEntry> updateEntries) {
		backOfficeCommandEntryService.save(updateEntries);
	}

	@Override
	public void save(BackOfficeCommandEntry updateEntry) {
		backOfficeCommandEntryService.save(updateEntry);
	}

	@Override
	public void removeExpiredHistory() {
		backOfficeHistoryService.removeExpiredHistory();
		pickListService.removeExpiredPickLists();
		taskToLightService.removeExpiredTaskToLightLists();
	}

	@Override
	public BackOfficeCommandHistory getLatestHistory() {
		return backOfficeHistoryService.getLatest();
	}

	@Override
	public BackOfficeCommandHistory getHistoryById(long id) {
		return backOfficeHistoryService.getById(id);
	}

	@Override
	public BackOfficeCommandHistory getHistoryByName(String name) {
		return backOfficeHistoryService.getByName(name);
	}

	@Override
	public Page<BackOfficeCommandHistory> getCommandHistory(int pageNumber) {
		return backOfficeHistoryService.getAllHistory(pageNumber);
	}

	@Override
	public long getItemsAffected(BackOfficeCommandHistory commandHistory) {
		return backOfficeHistoryService.getItemsAffected(commandHistory);
	}

	@Override
	public long getEslsAffected(BackOfficeCommandHistory commandHistory) {
		return backOfficeHistoryService.getEslsAffected(commandHistory);
	}

	@Override
	public long getNumberOfRecords(BackOfficeCommandHistory commandHistory) {
		BackOfficeCommand command = backOfficeCommandService.get(commandHistory.getId());
		
		if(command != null) {
			return backOfficeCommandEntryService.getByBackOfficeCommand(command, new PageRequest(0, 1)).getTotalElements();
		} 
		
		return backOfficeHistoryService.getRecords(commandHistory);
	}

	@Override
	public Collection<String> getCommandTypes(BackOfficeCommandHistory commandHistory) {
		Collection<String> commandTypes =  backOfficeHistoryService.getCommandTypes(commandHistory);
		List<String> ret = new ArrayList<String>();
		for(String commandType : commandTypes) {
			if(commandType.startsWith("BackOffice")) {
				ret.add(commandType.substring(10));
			} else {
				ret.add(commandType);
			}
		}
		return ret;
	}

	@Override
	public Map<ResultCode, Long> getUpdateStatusCounts(BackOfficeCommandHistory commandHistory) {
		return backOfficeHistoryService.getStatusCounts(commandHistory);
	}

	@Override
	public long getNumberOfRecordsProcessed(BackOfficeCommandHistory commandHistory) {
		return backOfficeHistoryService.getRecords(commandHistory);
	}

	@Override
	public List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory commandHistory) {
		return backOfficeHistoryService.getAffectedLabels(commandHistory);
	}

	@Override
	public Map<ESLState, Long> getEslStateCounts(BackOfficeCommandHistory commandHistory) {
		return backOfficeHistoryService.getStateCounts(commandHistory);
	}

	@Override
	public List<Map<String, Object>> getLegacyPfiInfo() {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();

		Iterable<BackOfficeCommandHistory> commandHistoryList = getCommandHistory(0);

		for (BackOfficeCommandHistory commandHistory : commandHistoryList) {
			BackOfficeCommandStatus commandStatus = backOfficeHistoryService.getBackOfficeCommandStatus(commandHistory);
			// Command types are joined with commas, for example "ItemUpdate,EslUpdate".
			String pfiCommandType = StringUtils.join(getCommandTypes(commandHistory), ",");
			String resultFileName = commandHistory.getResultFileName();
			// drop the source prefix before the first ':'
			if(resultFileName != null && resultFileName.indexOf(':') > 0) {
				// The index must be above 0, so a name that starts with ':' or has no ':' is kept
				// whole; "pfi:/results/a.r7" becomes "/results/a.r7".
				resultFileName = resultFileName.substring(resultFileName.indexOf(':')+1);
			}
			
			Map<String, Object> pfiStatusMap = new HashMap<String, Object>();
			pfiStatusMap.put("msgFileName", commandStatus.getMessageFileName());
			pfiStatusMap.put("pfiCommand", pfiCommandType);
			pfiStatusMap.put("dataFileName", commandStatus.getDataFileName());
			// The data file size is reported in kilobytes rounded to the nearest whole number:
			// 1536 bytes gives 1.5, which rounds to 2.
			pfiStatusMap.put("dataFileSize", Math.round(commandHistory.getDataFileSize()/1024.0));
			pfiStatusMap.put("resultFilePath",resultFileName);
			pfiStatusMap.put("resultFileName", commandStatus.getResultFileName());
			pfiStatusMap.put("noOfRecordsProcesed", commandStatus.getRecords());
			// A missing start or end time becomes an empty string rather than null.
			pfiStatusMap.put("timeStarted", getFormattedDateTime(commandStatus.getStart()));
			pfiStatusMap.put("timeEnded",getFormattedDateTime(commandStatus.getEnd()));
			pfiStatusMap.put("noOfErrorRecords", commandStatus.getRecordsFailed());
			pfiStatusMap.put("id", commandHistory.getId());

			ret.add(pfiStatusMap);
		}

		return ret;
	}


	@Override
	@Scheduled(initialDelay = 300000L, fixedDelay = 300000L)
	public void resultWatchdog() {
		log.trace("L52710 : Back office watchdog started.");

		if(PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class).isBackOfficeBusy()) {
			log.trace("L52711 : Back office busy, not checking for missing results.");
			return;
		}

		List<BackOfficeCommand> commands = backOfficeCommandService.getIncompleteCommands();

		if(commands.isEmpty()) {
			log.trace("L52712 : No incomplete jobs found.");
			return;
		}

		log.info("L52713 : Found {} incomplete back office commands.", commands.size());

		if(plLifeCycleService.doesNonRoamActivityExist()) {
			log.info("L52714 : The server is busy processing requests. Ignoring missing results.");
			return;
		}

		for(BackOfficeCommand command : commands) {
			backOfficeCommandEntryService.setProcessed(command);
		}

		PricerApplicationContextHolder.getBean(BackOfficeResultService.class).processResponses();
	}

	private String getFormattedDateTime(Date date) {
		// Null dates come back as "" so the legacy map always holds a string.
		if(date == null) {
			return "";
		}
		return isoDateFormat.format(date);
	}

	@Override
	public String updateEslProperties(List<ESL> esls) throws InvalidBarcodeException, UnknownDeviceTypeException {

		for(ESL esl: esls) {
			ValidESLBarcode valid = new ValidESLBarcode(esl.getBarcode());

			if (!validationService.validateDeviceType(valid)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
			}
		}

		// Millisecond time plus the counter keeps names unique within this instance, for example
		// api<millis>_7.r7.
		String resultFileName = "api" + System.currentTimeMillis() + "_" + counter.incrementAndGet() +".r7";
		String resultFile = pfiConfigurationService.getResultFileLocation() + File.separator + resultFileName;
		BackOfficeCommand cmd = new BackOfficeCommand("API", "pfi:" + resultFile, BackOfficeCommandSource.API);
		// The command is saved first because each entry must reference the persisted command
		// before the entries themselves are saved.
		BackOfficeCommand command = save(cmd);

		List<BackOfficeCommandEntry> entries = esls.stream().map(esl -> {
			// Properties with a null value map to null and are filtered out, so they produce no
			// update.
			List<BackOfficePropertyUpdate> propertyUpdates = esl.getEslProperties().stream().map(this::mapProperty).filter(Objects::nonNull).collect(Collectors.toList());
			BackOfficeEslUpdate backOfficeEslUpdate = new BackOfficePfiEslUpdate("0001",esl.getBarcode(),propertyUpdates,null);
			
			backOfficeEslUpdate.setBackOfficeCommand(command);
			return backOfficeEslUpdate;
		}).collect(Collectors.toList());

		save(entries);
		// Queueing happens only after the entries are stored, so the processor sees the complete
		// command.
		queueUpdate(command);

		return resultFileName;
	}

	@Override
	public String updateEslProperties(ESLBarcode barcode, List<PropertyValue> eslProperties) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException {
		ESL esl = new ESL();
		esl.setBarcode(barcode.getBarcode());
		esl.setEslProperties(eslProperties);

		return updateEslProperties(Collections.singletonList(esl));
	}

	@Override
	public String updateLinkProperties(List<ESL> esls) throws InvalidBarcodeException, UnknownDeviceTypeException {
		for(ESL esl: esls) {
			ValidESLBarcode valid = new ValidESLBarcode(esl.getBarcode());
			
			if (!validationService.validateDeviceType(valid)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
			}
		}
		
		String resultFileName = "api" + System.currentTimeMillis() + "_" + counter.incrementAndGet() + ".r7";
		String resultFile = pfiConfigurationService.getResultFileLocation() + File.separator + resultFileName;
		BackOfficeCommand cmd = new BackOfficeCommand("API", "pfi:" + resultFile, BackOfficeCommandSource.API);
		BackOfficeCommand command = save(cmd);
		
		Stream<BackOfficeCommandEntry> linkPropertyUpdateStream = esls.stream().flatMap(esl -> esl.getItemOrder().stream().map(itemOrder -> {
			// Each link property is mapped like a label property; a null value drops that property
			// from the update.
			List<BackOfficePropertyUpdate> propertyUpdates = 
				itemOrder.getLinkProperties().getAllLinkProperties().entrySet().stream()
					.map(this::mapProperty)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			BackOfficePfiLinkUpdate backOfficePfiLinkUpdate = new BackOfficePfiLinkUpdate("0001", itemOrder.getItemId(), esl.getBarcode(), propertyUpdates, null);
			backOfficePfiLinkUpdate.setBackOfficeCommand(command);
			return backOfficePfiLinkUpdate;
		}));
		
		// Collecting the stream builds all entries, each already pointing at the saved command,
		// before the single save.
		List<BackOfficeCommandEntry> entries = linkPropertyUpdateStream.collect(Collectors.toList());
		save(entries);
		queueUpdate(command);
		
		return resultFileName;
	}
	
	@Override
	public boolean isUnloadedAndUnlinked(ValidESLBarcode barcode) {
		// Delegates to the label life-cycle service.
		return plLifeCycleService.isUnloadedAndUnlinked(barcode);
	}


	/**
	 * Returns null for a null value so callers can filter the property out. A name takes
	 * precedence over a number, so the number is read only when the name is null.
	 */
	private BackOfficePropertyUpdate mapProperty(PropertyValue propertyValue) {
		if (propertyValue.getValue() == null) {
			return null;
		}
		if (propertyValue.getId().getName() != null) {
			return new BackOfficeNamedPropertyUpdate(propertyValue.getId().getName(), propertyValue.getValue());
		} else {
			return new BackOfficeNumberedPropertyUpdate(propertyValue.getId().getNumber().intValue(), propertyValue.getValue());
		}
	}

	/**
	 * Same rule for link property entries: a null value is skipped, and a named key takes
	 * precedence over a numbered one.
	 */
	private BackOfficePropertyUpdate mapProperty(Map.Entry<ItemPropertyId, String> entry) {
		if (entry.getValue() == null) {
			return null;
		}
		
		if (entry.getKey().getName() != null) {
			return new BackOfficeNamedPropertyUpdate(entry.getKey().getName(), entry.getValue());
		} else {
			return new BackOfficeNumberedPropertyUpdate(entry.getKey().getNumber(), entry.getValue());
		}
	}
	
	@Override
	public se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatus() {
		BackOfficeCommandHistory latest = getLatestHistory();
		return getUpdateStatus(latest);
	}

	@Override
	public se.tortevio.basesupport.pojo.general.UpdateStatus getUpdateStatus(int fileID) {
		BackOfficeCommandHistory latest = getHistoryById(fileID);
		return getUpdateStatus(latest);
	}

	@Override
	public se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatusByFileName(String dataFileName) {
		if (dataFileName == null || dataFileName.isEmpty()) {
			log.error("L66038 : dataFileName must be specified");
			throw new IllegalArgumentException("dataFileName must be specified");
		}
		BackOfficeCommandHistory latest = getHistoryByName(dataFileName);
		return getUpdateStatus(latest);
	}

	/**
	 * Sorts the affected labels into four state buckets; any other state is ignored. Failed,
	 * roaming and waiting labels are returned as lists, while OK labels contribute only a count. A
	 * null history gives a null status.
	 */
	private se.tortevio.basesupport.pojo.general.UpdateStatus getUpdateStatus(BackOfficeCommandHistory command) {
		if (command == null) {
			return null;
		}

		se.tortevio.basesupport.pojo.general.UpdateStatus updateStatus = new se.tortevio.basesupport.pojo.general.UpdateStatus();
		updateStatus.setMessageFilename(command.getMessageFileName());
		updateStatus.setStartProcessingDate(command.getFileProcessingStarted());
		updateStatus.setEndProcessingDate(command.getFileProcessingDone());

		List<ItemESLLink> eslsOk = new ArrayList<>(), eslsRoaming = new ArrayList<>(), eslsFailed = new ArrayList<>(), eslsWaitingForUpdate = new ArrayList<>();

		for(ItemEslLinkStatus entry : getAffectedLabels(command)) {
			switch(entry.getState()) {
			case OK:
				eslsOk.add(entry);
				break;
			case FAILED:
				eslsFailed.add(entry);
				break;
			case ROAMING:
				eslsRoaming.add(entry);
				break;
			case WAITING_FOR_UPDATE:
				eslsWaitingForUpdate.add(entry);
				break;
			default:
				break;
			}
		}

		updateStatus.setNoOfESLsAffected(getEslsAffected(command));
		updateStatus.setEslsInFailState(eslsFailed);
		updateStatus.setEslsInRoaming(eslsRoaming);
		updateStatus.setEslsInWaitingForUpdate(eslsWaitingForUpdate);
		updateStatus.setNoOfOKESLs(eslsOk.size());
		updateStatus.setNoOfItemUpdates(getItemsAffected(command));

		return updateStatus;
	}

	/**
	 * Every collaborator is null here, so any method that delegates to a collaborator works only
	 * on an instance built by the injecting constructor.
	 */
	public BackOfficeServiceImpl() {
		backOfficeCommandService = null;
		backOfficeResultThread = null;
		backOfficeCommandThread = null;
		backOfficeCommandEntryService = null;
		backOfficeCommandProcessor = null;
		backOfficeHistoryService = null;
		plLifeCycleService = null;
		backOfficeStatisticsService = null;
		pickListService = null;
		taskToLightService = null;
		serverStatusService = null;
		pfiConfigurationService = null;
		itemService = null;
		validationService = null;
	}
}
