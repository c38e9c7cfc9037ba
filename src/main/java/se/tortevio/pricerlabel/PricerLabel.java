package se.tortevio.pricerlabel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.DoNotReportFurtherErrors;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPricerLabel;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.entity.EslTransmissionInfoEntity;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.eslinfo.AccessCodeAccess;
import se.tortevio.plframetransmission.eslinfo.ESLBatteryStateAccess;
import se.tortevio.plframetransmission.eslinfo.EslLowBatteryDateAccess;
import se.tortevio.plframetransmission.eslinfo.EslStateAccess;
import se.tortevio.plframetransmission.eslinfo.HomeSubcellAccess;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.dm.DisplayCommandDM;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.service.EslTransmissionInfoDao;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Holds information about an ESL as well as it's direct interface towards running command objects.
 **/
public class PricerLabel implements HomeSubcellAccess, ESLBatteryStateAccess, EslLowBatteryDateAccess, AccessCodeAccess, EslStateAccess, PLRequestWaiterer{

	private static final Logger log = LogManager.getLogger(PricerLabel.class);


	/** Used as PK and general ID, this is the barcode of the ESL as known by the system. */
	private final ValidESLBarcode barcode;

	/** This is the service manager to get hold of the wealth of services needed to process tasks. */
	private final CommonServices commonServices;

	/** Item data service, to get hold of the data of items. */
	private final ItemServiceInternal itemService;

	/** Requests to operate on the ESL. Executed in order. */
	private final List<PLRequest> requestsOnQueue = new ArrayList<PLRequest>();

	/** Contains any currently executing request. */
	private PLRequest currentlyExecutingPLRequest;

	/** Device capabilities for current ESL. Null for broadcast ESLs. */
	private final DeviceCapabilities deviceCapabilities;

	/** Current viewlist known by ESL. */
	private ViewList viewList;

	/** Ad-Hoc check for roaming. */
	private boolean sendToRoamingOnNoTransmission;

	/** Data service to fetch ESL related data from database. */
	protected final PricerLabelDao plService;

	/** PLRequest id's that this ESL is waiting for */
	private volatile Set<Long> waitForNextId = new HashSet<>();

	/** Persistent representation of this ESL. */
    protected PricerLabelEntity plEntity;

	/**
	 * true if this object is created using data from db.
	 **/
	private boolean initializedFromDB = false;

	/**
	 * Creates a label around the given entity, without any services.
	 */
	protected PricerLabel(ValidESLBarcode plBarcode, PricerLabelEntity plEntity) {

		// Services stay null here. Only methods that read or set plEntity in memory work; anything
		// reaching plService, commonServices, itemService or the device capabilities throws
		// NullPointerException.
		barcode = plBarcode;
		commonServices = null;

		itemService = null;

		deviceCapabilities = null;

		plService = null;

		this.plEntity = plEntity;

	}

	/**
	 * Constructor
	 *
	 * @param plBarcode The barcode/id for this ESL.
	 * @param commonServices The service manager passed in, on PL creation
	 */
	protected PricerLabel(ValidESLBarcode plBarcode, CommonServices commonServices, ItemServiceInternal itemServiceInternal) {
		this.commonServices = commonServices;
		barcode = plBarcode;
		itemService = itemServiceInternal;
		if (!barcode.isBroadcastESL()) {
			// Broadcast ESLs get no device capabilities, so hasEslFeature,
			// isPageSwitchingSupported() and non-roaming processResponse need a non-broadcast
			// barcode.
			deviceCapabilities = commonServices.getDevCap().getDeviceCapabilities(barcode);
		} else {
			deviceCapabilities = null;
		}
		
		plService = PricerApplicationContextHolder.getBean(PricerLabelDao.class);
	}

	/**
	 * Populates a newly created label or loads existing with data from db.
	 *
	 * @param con if the legacy connection is not needed pass null, else the old connection
	 * @return  true if ESL exist in db, else false
	 */
	public boolean initializeLinkedESL(Connection con) {
		// Load state from database.
		if (con == null) {
			// A null connection selects the JPA lookup, otherwise the legacy connection is used. A
			// false return leaves plEntity null, which initializeUnlinkedESL then fills.
			plEntity = plService.findByBarcode(getBarcode());
		} else {
			plEntity = plService.findByBarcodeLegacy(con, getBarcode());
		}
		
		return plEntity != null;
	}
	
	@Override
	public String getSubcells(){
		return plEntity.getSubcells();
	}

	/**
	 * Populates a newly created label with default data.
	 */
	public void initializeUnlinkedESL(){
		// No state in database, create new state object.
		if(plEntity == null) {
			// This only runs when nothing was loaded, so an entity read from the database is never
			// replaced. Home subcell and state are set in memory only and nothing is persisted
			// here; broadcast ESLs get no home subcell.
			plEntity = new PricerLabelEntity();
			plEntity.setBarcode(getBarcode());
			// Setup default home subcell for default backoffice subcell.
			if (!getBarcode().isBroadcastESL()) {
				initHomeSubcell(commonServices.getSubcellService().getBackOfficeSubcell());
			}
			initPlState(ESLState.OK);
		}
	}

	public void destroy(QueryExecutor qe, ResponseInfoList trxResponseList) {
		// Nothing is written for a null or empty response list.
		if (trxResponseList != null && trxResponseList.size() > 0) {
			PLDBManager.getSingletonX().updateTrxResponseList(trxResponseList.toString(), getBarcode().getPLId(), qe);
		}
	}

	public ValidESLBarcode getBarcode() {

		return barcode;
	}

	/**
	 * @return true if this ESL supports page switching.
	 */
	public boolean isPageSwitchingSupported(){
		return hasEslFeature(EslFeature.PAGE_SWITCHING);
	}

	/**
	 * Checks page switching support for the given barcode using the given device capability reader.
	 */
	public static boolean isPageSwitchingSupported(ValidESLBarcode barcode, DeviceCapabilityReaderInternal devCap) {
		// This static variant is for callers without a PricerLabel. It asks the driver type by
		// barcode instead of using a label's device capabilities.
		return devCap.getDriverType(barcode).hasFeature(EslFeature.PAGE_SWITCHING, barcode);
	}

	@Override
	public String toString() {
		return "PricerLabel [barcode=" + barcode + "]";
	}
	/**
	 * Determines whether or not the requests in the queue and the currently executing request indicates that we are trying to roam this ESl
	 *
	 * @return true if the currently executing request or the head of the queue is a roaming request
	 */
	@Override
	public boolean roamAtHeadOfQueue() {

		// The executing request is checked before the queue. Only the head of the queue counts; a
		// roaming request further back does not.
		if (currentlyExecutingPLRequest != null && currentlyExecutingPLRequest.isOfType(PLRequestType.ROAMING)) {
			return true;
		}
		if (!requestsOnQueue.isEmpty() && requestsOnQueue.iterator().next().isOfType(PLRequestType.ROAMING)) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a request to the queue. Sets up the priorities of all PLRequests in the queue.
	 *
	 * @param request Request to run.
	 */
	public boolean addRequestForExecution(PLRequest request) {

		// RealTime and run-as-next requests go straight to the head and return early. They skip
		// both the duplicate pruning and the priority propagation below. Each one is inserted at
		// index 0, so the latest of them runs before any earlier one.
		if(request.getPriority()  == TransmissionPriority.RealTime ){
			if (request.isOfType(PLRequestType.FLASH_LED)) {
				addOrReplaceFlashLedRequest(request);
				return true;
			}
			//place request first if it has RealTime priority
			log.debug("L44348 : {} Running realtime request id: {} as next, disregarding queue.", barcode, request.getId());
			requestsOnQueue.add(0, request);
			return true;
		}

		if(request.isRunAsNextCommand()){
			log.debug("L67375 : {} Running request id: {} as next, disregarding queue.", barcode, request.getId());
			requestsOnQueue.add(0, request);
			return true;
		}

		// If the queue is empty, shortcut checking and add to queue.
		if (!requestsOnQueue.isEmpty()) {

			// Only allow one update on the queue, the most recent.
			if (request.isOfType(PLRequestType.UPDATE)) {
				// Older queued UPDATEs are completed with SUCCESS and the label's current state
				// before removal, so their callers still get an answer; only the newest update
				// stays. These checks only look at the queue, never at the currently executing
				// request.
				Iterator<PLRequest> iter = requestsOnQueue.iterator();
				while (iter.hasNext()) {
					PLRequest entry = iter.next();
					if (entry.isOfType(PLRequestType.UPDATE)) {
						log.debug("L65549 : {} Incoming update request, removing duplicate update request in queue, dropping id: {}", barcode, entry.getId());
						entry.callAllCallbacks(ResultCode.SUCCESS, this.getPlState());
						iter.remove();
					}
				}
			}

			// Only allow one SNAC on the queue, keep the one already queued.
			if (request.isOfType(PLRequestType.SET_NEW_ACCESS_CODE)) {
				// A new SNAC is refused while one is already queued. The false return is the only
				// signal, since the incoming request's callbacks are not called here.
				for (PLRequest entry : requestsOnQueue) {
					if (entry.isOfType(PLRequestType.SET_NEW_ACCESS_CODE)) {
						log.debug("L67299 : {} Incoming SNAC request, already SNACs in queue, not adding.", barcode);
						return false;
					}
				}
			}

			if (request.isOfType(PLRequestType.FORCED_UPDATE)) {
				// A FORCED_UPDATE supersedes every queued UPDATE and FORCED_UPDATE. Each is
				// completed with SUCCESS and the current state before it is removed.
				Iterator<PLRequest> iter = requestsOnQueue.iterator();
				while (iter.hasNext()) {
					PLRequest entry = iter.next();
					if (entry.isOfType(PLRequestType.UPDATE) || entry.isOfType(PLRequestType.FORCED_UPDATE)) {
						log.debug("L65559 : {} Incoming Forced Update request, removing duplicate fu/update request in queue", barcode);
						entry.callAllCallbacks(ResultCode.SUCCESS, this.getPlState());
						iter.remove();
					}
				}
			}
		}

		log.debug("L65988 : {} Added request {} to internal ESL queue to be processed after current request", this.getBarcode(), request.getRequestType());
		requestsOnQueue.add(request);

		// Raise earlier requests to at least the priority of any request queued after them.
		TransmissionPriority prio = TransmissionPriority.NeverTransmit;
		// Walk from the newest request back to the head, carrying the highest priority seen so
		// far, so that no request waits behind one with a higher priority than its own. For
		// example, with A and B queued, C arrives with a priority above both. After the loop A and
		// B carry C's priority and C keeps its own. If B had been above C, B would stay and A
		// would be raised to B.
		for (int i = requestsOnQueue.size() -1; i >= 0; i--) {
			PLRequest loopReq = requestsOnQueue.get(i);
			if (log.isDebugEnabled() && prio.compareTo(loopReq.getPriority()) < 0) {
				log.debug("L44341 : {} Incoming request changing priorities for existing requests. New Prio: {} for PLRequest with id: {}", this.getBarcode(), prio, loopReq.getId());
			}
			loopReq.setPriorityIfHigher(prio);
			prio = loopReq.getPriority();
		}
		return true;
	}

	public void addOrReplaceFlashLedRequest(PLRequest request) {
		// The first queued FLASH_LED of any priority is replaced in place. It keeps its queue
		// position rather than moving to the head. The replaced request is completed with SUCCESS
		// and state OK regardless of the label's actual state.
		OptionalInt iOpt = IntStream.range(0, requestsOnQueue.size())
									.filter(index -> requestsOnQueue.get(index).getRequestType() == PLRequestType.FLASH_LED)
									.findFirst();
		if (iOpt.isPresent()) {
			int i = iOpt.getAsInt();
			log.debug("L45478 : {} Replacing request '{}' on position {} in queue with new request '{}'", barcode, requestsOnQueue.get(i).getId(), i, request.getId());
			requestsOnQueue.get(i).callAllCallbacks(ResultCode.SUCCESS, ESLState.OK);
			requestsOnQueue.set(i, request);
		} else {
			log.debug("L45479 : {} Putting request '{}' first in queue", barcode, request.getId());
			requestsOnQueue.add(0, request);
		}
	}

	/**
	 * Returns the prio for the head of the queue or never transmitt if there is no request queued
	 *
	 * @return the prio for the head of the queue or never transmitt if there is no request queued
	 */
	public  TransmissionPriority getPrioForQueueHead(){

		if(hasRequestForExecution()){
			return requestsOnQueue.get(0).getPriority();
		}
		// NeverTransmit doubles as the marker for an empty queue.
		return TransmissionPriority.NeverTransmit;

	}

	public boolean hasRequestForExecution(){
		return requestsOnQueue.size() > 0;
	}

	/**
	 * Removes and returns the request at the head of the execution queue.
	 *
	 * @return The request at the head of the queue, or null if the queue is empty.
	 */
	public PLRequest getRequestForExecution() {
		if (requestsOnQueue.isEmpty()) {
			return null;
		}
		return requestsOnQueue.remove(0);
	}

	public PLRequest peekRequestForExecution() {
		if (requestsOnQueue.isEmpty()) {
			return null;
		}
		return requestsOnQueue.get(0);
	}

	/**
	 * 
	 * @return true if any queued requests match predicate
	 */
	public boolean queuedRequestsMatch(Predicate<PLRequest> predicate)
	{
		return requestsOnQueue.stream().anyMatch(predicate);
	}

	public void dropAndFailAllQueuedRequestsAndWaits(){
		// Callbacks fire before clearing, so every dropped caller gets INTERNAL_ERROR and FAILED.
		// The currently executing request is left untouched, while all wait ids are cleared.
		for(PLRequest plRequest : requestsOnQueue){
			plRequest.callAllCallbacks(ResultCode.INTERNAL_ERROR,  ESLState.FAILED);
		}

		requestsOnQueue.clear();
		waitForNextId.clear();
	}

	public void dropQueuedRequestsDueToRoaming(){
		log.debug("L44655 : {} Dropping all queued requests due to ESL going to roaming.", barcode);

		// Queued callers are answered with the roaming result before the queue is cleared. The
		// executing request is not affected.
		for(PLRequest plRequest : requestsOnQueue){
			plRequest.callAllCallbacks(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING,  ESLState.ROAMING);
		}

		requestsOnQueue.clear();
		waitForNextId.clear();
	}

	// Subcell information//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public HomeSubcellAccess updateHomeSubcell(Subcell subcell) {
		// Keep persitent state in sync.
		plService.saveHomeSubcell(plEntity.setHomeSubcell(subcell));

		return this;
	}

	@Override
	public String getHomeSubcellId() {
		return plEntity.getHomeSubcellId();
	}

	@Override
	public Subcell getHomeSubcell() {
		return plEntity.getHomeSubcell();
	}
	/**
	 * Unlike updateHomeSubcell, this only sets the entity in memory and does not persist.
	 */
	@Override
	public HomeSubcellAccess initHomeSubcell(Subcell subcell) {
		plEntity.setHomeSubcell(subcell);

		return this;
	}

	/**
	 * The low-battery alert is added only when the new state is accepted. Since a LOW label
	 * accepts nothing but OK, a repeated LOW report neither rewrites the state nor adds the alert
	 * again.
	 */
	@Override
	public ESLBatteryStateAccess updateEslBatteryState(ESLBatteryState newState) {
		// Don't update direct, check if it is ok to update.
	    if (okToUpdateESLBatteryState(newState)) {
			// If new state is low, add alert.
			if (newState == ESLBatteryState.LOW) {
	    		commonServices.getServerAlertService().addOrRemoveAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.EslLowBattery, true, "alert.message.esl.low.battery"));
			}
			plEntity.setBatteryState(newState);
			// Persist state to db.
			plService.saveEslBatteryState(plEntity);

	    }

	    return this;
	}

	@Override
	public EslLowBatteryDateAccess updateEslLowBatteryDate(Date newDate) {
		plEntity.setLowBatteryDate(newDate);
		// Persist state to db.
		plService.saveEslLowBatteryDate(plEntity);
		return this;
	}
	public void updateAckingSubcells(List<Subcell> subcells) {
		// Subcell ids are stored as one string joined by "|", so ids S1 and S2 become "S1|S2".
		// getSubcells returns that string unchanged.
		String subcellsdb = subcells.stream().map(Subcell::getSubcellId).collect(Collectors.joining("|"));
		plEntity.setSubcells(subcellsdb);
		plService.saveSubcells(plEntity);
	}

	public boolean okToUpdateESLBatteryState(ESLBatteryState newState)
    {
        // Once the state is anything other than UNKNOWN or OK, only OK is accepted. For example,
        // OK to LOW is accepted, LOW to LOW or LOW to UNKNOWN is refused, and LOW to OK is
        // accepted.
        ESLBatteryState curBatteryState = getEslBatteryState();
        boolean update = false;

        // if current battery state is UNKNOWN or OK
        if (curBatteryState == ESLBatteryState.UNKNOWN || curBatteryState == ESLBatteryState.OK)
        {
            // any new state is accepted
            update = true;
        }
        // any other current battery state
        else
        {
            // update new state to OK
            if (newState == ESLBatteryState.OK)
            {
                update = true;
            }
        }
        return update;
    }

	@Override
	public ESLBatteryState getEslBatteryState() {
		return plEntity.getBatteryState();
	}

	@Override
	public Date getEslLowBatteryDate() {
		return plEntity.getLowBatteryDate();
	}

	@Override
	public Integer getAccessCode() {
		return plEntity.getAccessCode();
	}

	@Override
	public short getAccessCodeForTransmission() {
		return plEntity.getAccessCodeForTransmission();
	}


	@Override
	public ESLState getPlState() {
		return plEntity.getPlState();
	}

	@Override
	public ESLState getLastPlState() {
		return plEntity.getLastPlState();
	}

	/**
	 * The in-memory state is set first so both legacy saves see the new value, and all writes
	 * share the given connection. Reaching WAITING_FOR_UPDATE also clears the dirty flag.
	 */
	@Override
	public void updatePlState(Connection con, ESLState plState, boolean knownPriceUpdate) {

		// Set internal state
		plEntity.setPlState(plState);

		plService.saveEslStateLegacy(con, plEntity);
		plService.saveEslStatusHistoryLegacy(con, plEntity, knownPriceUpdate);
		if(plState == ESLState.WAITING_FOR_UPDATE){
			plService.removeDirtyFlag(con, barcode);
		}
	}

	/**
	 * This sets the state in memory only; no save and no history entry, unlike updatePlState.
	 */
	@Override
	public void initPlState(ESLState plState) {
		plEntity.setPlState(plState);
	}

	public boolean hasEslFeature(EslFeature feature) {
		return getDeviceCapabilities().getDriverType().hasFeature(feature, barcode);
	}

	////////////////////////////////////////////////////////////////////////
	// ESL settable features
	////////////////////////////////////////////////////////////////////////
	public Set<PricerLabelProperty> getPropertyHistory() {
		return plEntity.getHistoryEslProperties();
	}

	public String getGeoLocation(){
		// Precedence is IR, then manual, then BLE. The result is null only when none of the three
		// is set.
		String geoLocationIr = plEntity.getCurrentEslProperties().get(SystemDefinedItemProperty.GEO_LOCATION_IR.getName());
		if(geoLocationIr != null){
			return geoLocationIr;
		}
		String geoLocationManual = plEntity.getCurrentEslProperties().get(SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName());
		if(geoLocationManual != null){
			return geoLocationManual;
		}
		String geoLocationBle = plEntity.getCurrentEslProperties().get(SystemDefinedItemProperty.GEO_LOCATION_BLE.getName());
		if(geoLocationBle != null){
			return geoLocationBle;
		}
		return null;
	}

	public String getPlLocation(){
		return plEntity.getCurrentEslProperties().get(SystemDefinedItemProperty.PL_LOCATION.getName());
	}

	public boolean isWaitingForAnyId(){
		return !waitForNextId.isEmpty();
	}
	@Override
	public void addWaitForNextId(Long id) {
		// Null ids are rejected with IllegalArgumentException. A repeated id is stored once,
		// because the set ignores duplicates.
		if(id == null){
			log.debug("L44542 : {} Trying to null, not a valid id.", barcode);
			throw new IllegalArgumentException("Trying to set wait for next command when one is already set.");
		}else{
			log.debug("L44548 : {} PLRequest with id: {} requests to be run as next.", barcode, id);
			waitForNextId.add(id);
		}
	}
	public void removeWaitForNextId(Long id){
		log.debug("L44602 : {} PLRequest with id: {} requests to be removed from next.", barcode, id);
		waitForNextId.remove(id);
	}

	public boolean isWaitingForId(Long id){
		return waitForNextId.contains(id);
	}

	public DiagnosticsInfoPricerLabel generateDiagnosticsInfo() {
		try {
			// Any RuntimeException while collecting, such as one from a null plEntity, yields a
			// diagnostics object holding the stack trace instead of propagating.
			DiagnosticsInfoPricerLabel result = new DiagnosticsInfoPricerLabel(currentlyExecutingPLRequest != null ? currentlyExecutingPLRequest.generateDiagnosticsInfo() : null,
			                                                 plEntity.getPlid(),
			                                                 plEntity.getPlState(),
			                                                 plEntity.getLastPlState(),
			                                                 plEntity.getPlType(),
			                                                 plEntity.getHomeSubcellId(),
			                                                 plEntity.getLastOverlayData(),
			                                                 plEntity.getBarcode().getBarcode(),
			                                                 plEntity.getBatteryState(),
			                                                 plEntity.getPreloaded(),
			                                                 plEntity.getLastTrxList(),
			                                                 plEntity.getAccessCode(),
			                                                 plEntity.isAccessCodeReleased(),
			                                                 plEntity.getServerAccessCode(),
			                                                 plEntity.getKeycodeStatus(),
			                                                 plEntity.getCurrentEslProperties());

			// Add in requests on queue
			requestsOnQueue.forEach(pl -> result.addOnQueueRequest(pl.generateDiagnosticsInfo()));
			return result;
		} catch (RuntimeException ex) {
			return new DiagnosticsInfoPricerLabel(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	public PricerLabel updatePreloaded(boolean preloaded) {
		plEntity.setPreloaded(preloaded);
		//persist
		plService.savePreloaded(plEntity);

		return this;
	}
	public boolean getPreloaded(){
		return plEntity.getPreloaded();
	}

	public CommandState processRequest(PLRequest plRequest) throws DoneProcessNextException {
		try {
			// A null command means the request type has no command for this ESL type. The request
			// is skipped with DONE_PROCESS_NEXT instead of failing.
			Command command = CommandFactory.create(barcode, plRequest.getRequestType(), this, plRequest, itemService, commonServices);
			if(command == null){
				log.debug("L44666 : {} PLRequestType {} not supported for this ESL type. Processing next.", getBarcode(), plRequest.getRequestType());
				return CommandState.DONE_PROCESS_NEXT;
			}
			// Setup is verified first, so setup errors surface through the catch below before
			// processRequest runs.
			command.verifyCommandSetup(plRequest);

			CommandState cs = command.processRequest(plRequest);
			AutoTestLogHelper.logRequest(plRequest, command, cs);

			return cs;
		} catch (ESLFailStateException | TransmissionRequestAddException e) {

			// The warning is suppressed only when the exception implements
			// DoNotReportFurtherErrors and asks for it; the result is FAILED either way.
			// DoneProcessNextException is not caught and reaches the caller.
			boolean reportError = true;
			if(e instanceof DoNotReportFurtherErrors){
				if(((DoNotReportFurtherErrors)e).doNotReportFurtherErrors()){
					reportError = false;
				}
			}

			if(reportError){
				log.warn("L65536 : Exception generated while executing request in command: " + plRequest.getRequestType() + " for esl: " + barcode + " message: " + e.getMessage() , e);
			}
			return CommandState.FAILED;
		}
	}

	public CommandState processResponse(PLFTResponse plftResponse) throws DoneProcessNextException {
		try {
			// A response without its transmission request fails the command at once, before any
			// command is created.
			if(plftResponse.getPlftRequest() == null){
				log.debug("D44049 : No TransmissionRequest found for this Response At PL Level : " + barcode + ". Internal error. Command Failure. Failing ESL.");
				return CommandState.FAILED;
			}
			Command command = CommandFactory.create(barcode, plftResponse.getPlRequest().getRequestType(), this, plftResponse.getPlRequest(), itemService, commonServices);
			if(command == null){
				log.debug("L44669 : {} PLRequestType {} not supported for this ESL type. Processing next.", getBarcode(), plftResponse.getPlRequest().getRequestType());
				return CommandState.DONE_PROCESS_NEXT;
			}

			// Display commands other than updates turn off preloaded images
			if (!plftResponse.getPlftRequest().isOfType(PLRequestType.UPDATE) && command instanceof DisplayCommandDM)
			{
				// This runs before command.processResponse, so the preloaded flag is cleared even
				// if the command then fails.
				updatePreloaded(false);
			}

			log.debug("L66070 : {} Command created, type: {}, response processing starting", this.getBarcode(), plftResponse.getPlRequest().getRequestType());
			// Roaming responses and poster displays never record the last acked protocol.
			// Otherwise it is saved before the command runs, so it is kept even when processing
			// fails.
			if (!plftResponse.isRoaming() && getDeviceCapabilities().getDriverType().getDisplayType() != EslDisplayType.POSTER)
			{
				PricerApplicationContextHolder.getBean(EslTransmissionInfoDao.class).saveLastAckedProtocol(EslTransmissionInfoEntity.createWithLastAckedProtocol(getBarcode(), plftResponse.getPlftRequest().getActiveProtocol().name()));
			}
			CommandState state = command.processResponse(plftResponse);
			AutoTestLogHelper.logResponse(plftResponse, command, state);
			return state;
		} catch (ESLFailStateException | TransmissionRequestAddException e) {
			log.warn("L65538 : Exception generated while executing response in command: {} for esl: {} message: {}",
			         plftResponse.getPlRequest().getRequestType(), barcode, e.getMessage(), e);
			return CommandState.FAILED;
		}
	}

	public void updatePLProperties(List<PropertyValue> plProperties) {
		// Step 1a: get ESL-related properties from plProperties
		ItemPropertyServiceInternal itemPropertyService = PricerApplicationContextHolder.getBean(ItemPropertyServiceInternal.class);
		Map<String, String> eslProperties = itemPropertyService.filterEslProperties(plProperties);

		// ESL properties are only touched when plProperties contains some, while link properties
		// are written in every case.
		if( !eslProperties.isEmpty()) {
			// Step 1b: update current ESL properties in-memory
			plEntity.updateCurrentEslProperties(eslProperties, itemPropertyService);

			// Step 1c: drop properties not given in plProperties and persist current ESL properties
			Map<String, String> currentEslProperties = plEntity.getCurrentEslProperties();
			// Current properties whose name is not among plProperties are dropped before saving.
			// For example, if the current properties are A and B and the incoming ones are A and
			// C, then B is removed and A kept.
			currentEslProperties.entrySet().removeIf(e -> !plProperties.stream().anyMatch(p -> p.getId().getName().equals(e.getKey())));
			plService.updateEslProperties(plEntity.getBarcode(), currentEslProperties);
		}

		// Step 2: update link properties in DB
		PLDBManager.getSingletonX().updateLinkProperties(plEntity.getBarcode(), plProperties);
	}

	public void updateLinkProperties(ValidItemId validItemId, List<PropertyValue> plProperties) {
		// Update link properties in DB with item id
		PLDBManager.getSingletonX().updateLinkProperties(plEntity.getBarcode(), validItemId, plProperties);
	}

	public void updateKeyCodeStatus(Connection con, byte keyCodeStatus) {
		plEntity.setKeycodeStatus(keyCodeStatus);
		// A null connection selects the JPA save, otherwise the legacy connection is used.
		if (con == null) {
            plService.saveKeyCodeStatus(plEntity);
        } else {
			plService.saveKeyCodeStatusLegacy(con, plEntity);
		}
	}

	public PricerLabel setAccessCode(int accessCode) {
		plEntity.setAccessCode(accessCode);
		plService.saveAccessCode(plEntity);

		return this;
	}

	public byte getKeyCodeStatus() {
		return plEntity.getKeycodeStatus();
	}

	public void updateLastOverlayData(String newOvlData) {
		plEntity.setLastOverlayData(newOvlData);
		plService.saveLastOverlayData(plEntity);
	}

	public String getLastOverlayData() {
		return plEntity.getLastOverlayData();
	}

	public PLRequest getCurrentlyExecutingPLRequest() {

		return currentlyExecutingPLRequest;
	}

	public void setCurrentlyExecutingPLRequest(PLRequest currentlyExecutingPLRequest) {

		this.currentlyExecutingPLRequest = currentlyExecutingPLRequest;
	}

	public DeviceCapabilities getDeviceCapabilities() {
		return deviceCapabilities;
	}

	public ViewList getViewList() {
		return viewList;
	}

	public void setViewList(ViewList viewList) {
		this.viewList = viewList;
	}

	public boolean isSendToRoamingOnNoTransmission() {
		return sendToRoamingOnNoTransmission;
	}

	public void setSendToRoamingOnNoTransmission(boolean sendToRoamingOnNoTransmission) {
		this.sendToRoamingOnNoTransmission = sendToRoamingOnNoTransmission;
	}

	/**
	 * This returns the field itself, so changes made by the caller alter this label's wait state.
	 */
	public Set<Long> getWaitForNextId() {
		return waitForNextId;
	}

	public boolean isInitializedFromDB() {
		return initializedFromDB;
	}

	public void setInitializedFromDB(boolean initializedFromDB) {
		this.initializedFromDB = initializedFromDB;
	}
}
