/*
 * Represents one transmission request to an electronic shelf label, identified by its barcode, and
 * carries its type, its priority, per-command data keyed by class and the ordered list of IR
 * protocols to try. The protocol list is built on first access from the device driver and the IR
 * protocol service. Broadcast requests are the exception: their single protocol is fixed by
 * display type in the constructor. Priority can be raised, adjusted only while not raised, or
 * reset, and the raised flag guards later adjustments. On completion the back-office life-cycle
 * callbacks run first, then the one-shot done callbacks. Counting item-delayed broadcast responses
 * down to zero runs a pending updater.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.backoffice.BackOfficePlLifeCycleCallbacksFactory;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.protocol.IrProtocolService;
import se.tortevio.item.ItemDelayedThread;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.exception.NoFallbackProtocolException;
import se.tortevio.pricerlabel.request.InitalTaskPLRequest;
import se.tortevio.pricerlabel.request.PLRequestTypeData;
import se.tortevio.pricerlabel.request.PLRequestTypeDataAccess;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityChangeRequester;
import se.tortevio.pricerlabel.request.PriorityOwner;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;
import se.tortevio.serverapi.ec.ConfigId;

public class PLRequest extends PriorityChangeDecider implements PLGeneratorRequest, PriorityOwner, PriorityChangeRequester {

	private static final Logger log = LogManager.getLogger(PLRequest.class);

	private String validFrom = null;
	private final AtomicBoolean ignoreResponse = new AtomicBoolean(false);
	private PLRequestType requestType;
	private Subcell subcell;
	private ConfigId modelId;
	private final ValidESLBarcode barcode;
	private RoamStage roamStageOnAck;
	/**
	 * Ordered protocols: index 0 is the active protocol and any later entries are fallbacks. It
	 * stays null until getProtocols builds it, and it is volatile so the double-checked build in
	 * getProtocols is visible to other threads.
	 */
	private volatile List<ProtocolSpecification> protocols;
	private final Object protocolsLock = new Object();
	private InitalTaskPLRequest initialTask;
	private final long id;

	/**
	 * Shared by all requests and starting at 1, so the first request created gets id 1, the next
	 * id 2, and so on.
	 */
	private static final AtomicLong idGen = new AtomicLong(1);
	private boolean isPriceChanged = false;
	/**
	 * Holds at most one entry per class key; setCommandData rejects duplicates and null values.
	 */
	private final Map<Class, PLRequestTypeData> commandData = new HashMap<>();
	private boolean runAsNextCommand = false;
	private PLLifeCycleCallbacks lifeCycleCallbacks;
	/**
	 * Run once by callAllCallbacks and then cleared, so a callback added afterwards fires only on
	 * a later completion.
	 */
	private List<PLLifeCycleDoneCallback> doneCallbacks = new ArrayList<>();
	private TransmissionPriority priority;
	/**
	 * Set only by setPriorityIfHigher when it raises the priority; it blocks
	 * setPriorityIfNotRaised and adjustPrioForInfoPage, and only setPriority clears it.
	 */
	private boolean priorityRaised = false;
	private     ItemDelayedThread.ItemDelayedUpdater itemDelayedUpdater = null;

	/**
	 * Item-delayed broadcast responses still outstanding; reaching zero in
	 * decreaseNumItemDelayedBroadcast runs the stored itemDelayedUpdater.
	 */
	private final AtomicInteger numBroadcasts = new AtomicInteger(0);
	/**
	 * Guards itemDelayedUpdater so that replacing it and the run-and-clear at count zero never
	 * interleave.
	 */
	private final Object itemDelayedLock = new Object();
	private final List<BackgroundJob> postTransmissionSQLs = new ArrayList<>();

	public PLRequest(PLRequestType type, ValidESLBarcode barcode, TransmissionPriority prio) {
		this(barcode, type, prio);
	}

	/**
	 * Broadcast message constructor
	 */
	public PLRequest(PLRequestType type, TransmissionPriority prio, EslDisplayType machine) {
		// The broadcast barcode is set up here because generateProtocols rejects broadcast
		// barcodes; a display type other than DM or SEGMENT leaves the list empty.
		this(ValidESLBarcode.getBroadcastBarcode(), type, prio);

		protocols = new ArrayList<>();
		if ( machine == EslDisplayType.DM ) {
			protocols.add(getProtocolDMBroadcast());
		} else if ( machine == EslDisplayType.SEGMENT )
			protocols.add(getProtocolD1Broadcast());
	}

	private PLRequest(ValidESLBarcode barcode, PLRequestType type, TransmissionPriority prio) {
		this.barcode = barcode;
		// getAndIncrement hands out each id exactly once even when requests are created on several
		// threads.
		id = idGen.getAndIncrement();
		this.requestType = type;
		log.debug("L67165 : {} Creating PLRequest, id: {}, Type: {}", ()-> barcode, ()-> id, ()-> type);

		this.priority = prio;
	}

	public void addDoneCallback(PLLifeCycleDoneCallback cb) {
		doneCallbacks.add(cb);
	}

	/**
	 * Looks up by the exact class key and casts unchecked to T. It throws IllegalStateException
	 * when nothing is stored, so a caller unsure of the entry should test commandDataExists first.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCommandData(Class<T> clazz) {

		PLRequestTypeData plRequestTypeData = commandData.get(clazz);
		if ( plRequestTypeData == null )
			throw new IllegalStateException("No data! ");

		return (T) plRequestTypeData;
	}

	/**
	 * Same lookup as getCommandData but removes the entry, so a second call for the same class
	 * throws.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCommandDataAndClear(Class<T> clazz) {

		PLRequestTypeData plRequestTypeData = commandData.remove(clazz);
		if ( plRequestTypeData == null )
			throw new IllegalStateException("No data! ");

		return (T) plRequestTypeData;
	}

	/**
	 * Returns the stored value and removes its entry, or returns def when there is none; for
	 * example, with no entry for the class, a call with def 5 returns 5 and leaves the map
	 * unchanged.
	 */
	public <T extends PLRequestTypeDataAccess<S>, S> S getCommandValueAndClear(Class<T> clazz, S def) {
		if ( ! commandDataExists(clazz) )
			return def;

		T t = getCommandDataAndClear(clazz);
		return t.getValue();
	}

	public boolean commandDataExists(Class clazz) {
		return commandData.get(clazz) != null;
	}

	public boolean commandDataExistsAndClear(Class clazz) {
		PLRequestTypeData plRequestTypeData = commandData.remove(clazz);
		return plRequestTypeData != null;
	}

	/**
	 * Keys by the runtime class of data, so later lookups must use that exact class, not a
	 * supertype or interface.
	 */
	public void setCommandData(PLRequestTypeData data) {
		setCommandData(data.getClass(), data);
	}

	public void setCommandData(Class key, PLRequestTypeData data) {
		if ( data == null )
			throw new IllegalArgumentException("Null not allowed!");

		if ( commandDataExists(key) )
			throw new IllegalArgumentException("Type already exists as command data.");

		// The entry is stored before connectionMade runs, so the data is already reachable through
		// this request when its hook executes.
		commandData.put(key, data);
		data.connectionMade(this);
	}

	/**
	 * A priority declared earlier in TransmissionPriority compares lower and counts as higher,
	 * which matches PLRequestQueue.getFirst serving earlier constants first. An equal or later
	 * priority changes neither the priority nor the raised flag.
	 */
	@Override
	/**
	 * Raises priority if higher than previous priority
	 */
	public void setPriorityIfHigher(TransmissionPriority prio) {
		if ( prio.compareTo(this.priority) < 0 ) {
			this.priority = prio;
			priorityRaised = true;
		}
	}

	/**
	 * Allow adjusting the priority of the request,
	 * if the priority has not been raised.
	 */
	public void setPriorityIfNotRaised(TransmissionPriority prio){
		if (!priorityRaised)
			this.priority = prio;
	}

	/**
	 * Allow adjusting the priority of the request,
	 * regardless of current priority level.
	 */
	public void setPriority(TransmissionPriority prio) {
		// Clearing the flag lets later setPriorityIfNotRaised and adjustPrioForInfoPage calls take
		// effect again.
		priorityRaised = false;
		this.priority = prio;
	}

	/**
	 * Sets InfoPage only when not raised and the current priority compares below InfoPage, that
	 * is, it is declared earlier. A current priority declared after InfoPage is kept, and so is
	 * InfoPage itself.
	 */
	public void adjustPrioForInfoPage() {
		if (priorityRaised) {
			log.debug("L44349 : {} Prio adjustment for info page requested, but PLRequestr has ealier had its priority raised, ignoring adjustment.", () -> getBarcode());
			return;
		}
		if (priority == TransmissionPriority.InfoPage)
			return;
		if ( priority.compareTo(TransmissionPriority.InfoPage) > 0 ) {
			log.debug("L44350 : {} Prio adjustment for info page requested, current prio {} lower than info, ignoring adjustment."
					, () -> getBarcode(), () -> priority);
			return;
		}
		priority = TransmissionPriority.InfoPage;
	}

	/**
	 * An unknown device is detected by catching UnknownDeviceType from getDriver, not by a
	 * separate lookup.
	 */
	public boolean hasDriver() {
		try {
			getDriver();
			return true;
		} catch(UnknownDeviceType e) {
			return false;
		}
	}
	/**
	 * Resolved through the application context on each call, without caching.
	 */
	public EslDriverType getDriver() {
		return PricerApplicationContextHolder.getBean(DeviceCapabilityReaderInternal.class).getDriverType(barcode);
	}
	/**
	 * The driver comes from this request's barcode, but the feature is checked against the barcode
	 * argument.
	 */
	public boolean hasEslFeature(EslFeature feature, ValidESLBarcode barcode) {
		return getDriver().hasFeature(feature, barcode);
	}

	@Override
	public String toString() {
		return "PLRequest [id=" + id + ", requestType=" + requestType + ", barcode=" + barcode + "]";
	}

	public void setIgnoreResponse(boolean ignore) {
		ignoreResponse.set(ignore);
	}

	public boolean isIgnoreResponse() {
		return ignoreResponse.get();
	}

	/**
	 * The first caller builds the list under protocolsLock, and the inner null check stops a
	 * thread that waited for the lock from building it again. Every caller gets the same list
	 * instance, which getFallbackProtocolAndPop changes in place.
	 */
	public List<ProtocolSpecification> getProtocols() {
		if ( protocols == null ) {
			synchronized (protocolsLock) {
				if ( protocols == null ) {
					protocols = generateProtocols();
				}
			}
		}
		return protocols;
	}

	public static ProtocolSpecification getProtocolDMBroadcast() {
		return ProtocolSpecification.PP4C_DMPL;
	}

	public static ProtocolSpecification getProtocolD1Broadcast() {
		return ProtocolSpecification.PP4C_Default;
	}

	/**
	 * Poster devices get an empty list because they have no IR protocols. Otherwise the IR
	 * protocol service must supply a base protocol. When that protocol has a fallback, request
	 * types without FlexCom support get only the fallback and all others get base then fallback.
	 * For example, base B with fallback F yields [B, F], so B is active and F is what
	 * getFallbackProtocolAndPop returns.
	 */
	private List<ProtocolSpecification> generateProtocols() {
		ProtocolSpecification baseProtocolId;
		ProtocolSpecification fallBackProtocolId = null;
		List<ProtocolSpecification> protocols = new ArrayList<>();

		if ( getBarcode().isBroadcastESL() ) {
			log.error("L65578 : Internal error: Broadcast protocol should be setup in constructor");
			throw new IllegalArgumentException("Internal error: Broadcast protocol should be setup in constructor");
		}

		if ( ! getDriver().hasFeature(EslFeature.POSTER, barcode) ) {
			baseProtocolId = PricerApplicationContextHolder.getBean(IrProtocolService.class).get(barcode);

			if (baseProtocolId != null)
				fallBackProtocolId = baseProtocolId.getFallback();
		} else {
			return protocols;//no IR-protocols for this kind
		}

		if (baseProtocolId == null) {
			log.error("L65583 : No protocol specified for barcode: " + getBarcode());
			throw new PricerRuntimeException("No protocol specified  for barcode: " + getBarcode());
		}

		if ( fallBackProtocolId == null ) {
			protocols.add(baseProtocolId);
		} else {
			if (getRequestType().doesNotSupportFlexCom()) {
				protocols.add(fallBackProtocolId);
			} else {
				protocols.add(baseProtocolId);
				protocols.add(fallBackProtocolId);
			}
		}

		return protocols;
	}

	public boolean isPreloadRequest() {
		return isOfType(PLRequestType.PRELOAD) || isOfType(PLRequestType.FORCED_PRELOAD);
	}
	
	public void setItemUpdater(ItemDelayedThread.ItemDelayedUpdater updater) {
		synchronized (itemDelayedLock) {
			this.itemDelayedUpdater = updater;
		}
	}

	public void setNumItemDelayedBroadcast(int num) {
		log.debug("L67207 : Setting number of broadcast requests: {}.", num);
		numBroadcasts.set(num);
	}

	/**
	 * Only the decrement that lands exactly on zero runs the updater, and clearing it afterwards
	 * stops a second run. For example, after setNumItemDelayedBroadcast(2) the second decrease
	 * runs it; if no updater is set at that moment, nothing runs.
	 */
	public void decreaseNumItemDelayedBroadcast() {
		int num = numBroadcasts.decrementAndGet();
		log.debug("L67208 : Decreasing number of broadcast responses remaining, to: {}.", num);

		synchronized (itemDelayedLock) {
			if ( num == 0 && itemDelayedUpdater != null ) {
				log.debug("L67209 : Initiating addressed set base page updater");
				itemDelayedUpdater.execute();
				itemDelayedUpdater = null;
			}
		}
	}

	/**
	 * Creates the callbacks through the factory on first use. Barcode and request are filled in
	 * only when missing, so callbacks supplied through setLifeCycleCallbacks are bound to this
	 * request too.
	 */
	public PLLifeCycleCallbacks getCallbacks() {
		if ( lifeCycleCallbacks == null ) {
			lifeCycleCallbacks = PricerApplicationContextHolder.getBean(BackOfficePlLifeCycleCallbacksFactory.class).create(barcode);
		}

		if ( lifeCycleCallbacks.getBarcode() == null ) {
			lifeCycleCallbacks.setBarcode(barcode);
		}
		if ( lifeCycleCallbacks.getPlRequest() == null ) {
			lifeCycleCallbacks.setPlRequest(this);
		}
		return lifeCycleCallbacks;
	}

	/**
	 * Life-cycle callbacks run before the done callbacks; clearing the done list keeps a repeated
	 * call from running them again.
	 */
	public void callAllCallbacks(ResultCode resultCode, ESLState state) {
		log.debug("L44555 : {} Calling all callbacks. {}", barcode, this);
		PLLifeCycleCallbacks callBacks = getCallbacks();
		callBacks.callAllCallbacks(resultCode, state);

		doneCallbacks.forEach(cb -> cb.processingDone(this, state));
		doneCallbacks.clear();
	}

	@Override
	public PLRequest getPlRequest() {
		return this;
	}
	
	public void addPostTransmissionSQL(BackgroundJob sql) {
		postTransmissionSQLs.add(sql);
	}
	/**
	 * Returns a copy and empties the pending list, so each job is handed out by one drain only.
	 */
	public List<BackgroundJob> drainPostTransmissionSQLs() {
		List<BackgroundJob> tmp = new ArrayList<>(postTransmissionSQLs);
		postTransmissionSQLs.clear();
		return tmp;
	}

	/**
	 * Holds the per-barcode lock while it checks for a roam at the head of the label's queue and
	 * registers this id with the waiter. A roam at the head denies the request and leaves
	 * runAsNextCommand false. The finally block releases the lock on the early return as well.
	 */
	public void setRunAsNextCommand(PLRequestWaiterer pricerLabel) {
		BarcodeLock lockService = PricerApplicationContextHolder.getBean(PLLifeCycleService.class).getBarcodeLock();
		lockService.lock(barcode);
		try {
			if ( pricerLabel.roamAtHeadOfQueue() ) {
				log.debug("L44650 : {} Run as next command denied as esl is roaming.", barcode);
				return;
			}
			this.runAsNextCommand = true;

			pricerLabel.addWaitForNextId(id);
		} finally {
			lockService.unlock(barcode);
		}
	}

	public DiagnosticsInfoPLRequest generateDiagnosticsInfo() {
		try {
			// Reports missing subcell or initial task as empty strings and the locks by identity
			// hash; any RuntimeException gives a diagnostics object holding only the stack trace.
			DiagnosticsInfoPLRequest result = new DiagnosticsInfoPLRequest(
					validFrom,
					ignoreResponse.get(),
					requestType,
					subcell != null ? subcell.getSubcellId() : "",
					modelId,
					barcode,
							roamStageOnAck,
					protocols,
					System.identityHashCode(protocolsLock),
					initialTask != null ? initialTask.getClass().toString() : "",
					id,
					isPriceChanged,
					runAsNextCommand,
					priority,
					priorityRaised,
					numBroadcasts.get(),
					System.identityHashCode(itemDelayedLock));
			postTransmissionSQLs.forEach(e -> result.addPostTransmissionSQL(e.getSimpleSQL()));
			commandData.entrySet().forEach(e -> result.addCommandData(e.getKey().toString(), e.getValue().toString()));
			return result;
		} catch (RuntimeException ex) {
			return new DiagnosticsInfoPLRequest(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	public boolean isOfType(PLRequestType type) {
		return this.requestType == type;
	}

	/**
	 * Index 0 is the active protocol; a fallback pop moves the next entry into this position.
	 */
	public ProtocolSpecification getActiveProtocol() {
		return getProtocols().get(0);
	}

	public boolean hasFallbackProtocol() {
		return getProtocols().size() > 1;
	}

	/**
	 * Discards the active protocol and returns the next one, which becomes active; for example,
	 * [B, F] becomes [F] and F is returned, after which hasFallbackProtocol is false. With one
	 * entry or none it throws NoFallbackProtocolException and the list is left as it was.
	 */
	public ProtocolSpecification getFallbackProtocolAndPop() throws NoFallbackProtocolException {
		List<ProtocolSpecification> protocols = getProtocols();
		if ( protocols.size() <= 1 )
			throw new NoFallbackProtocolException("No Fallback protocol");

		protocols.remove(0);//pop
		return protocols.get(0);
	}

	public String getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public PLRequestType getRequestType() {
		return requestType;
	}

	/**
	 * A protocol list that is already built is not rebuilt, even though generateProtocols reads
	 * the request type.
	 */
	public void setRequestType(PLRequestType requestType) {
		this.requestType = requestType;
	}

	public Subcell getSubcell() {
		return subcell;
	}

	public void setSubcell(Subcell subcell) {
		this.subcell = subcell;
	}

	public ConfigId getModelId() {
		return modelId;
	}

	public void setModelId(ConfigId modelId) {
		this.modelId = modelId;
	}

	@Override
	public ValidESLBarcode getBarcode() {
		return barcode;
	}

	public RoamStage getRoamStageOnAck() {
		return roamStageOnAck;
	}

	public void setRoamStageOnAck(RoamStage roamStageOnAck) {
		this.roamStageOnAck = roamStageOnAck;
	}

	public InitalTaskPLRequest getInitialTask() {
		return initialTask;
	}

	public void setInitialTask(InitalTaskPLRequest initialTask) {
		this.initialTask = initialTask;
	}

	public long getId() {
		return id;
	}

	public boolean isPriceChanged() {
		return isPriceChanged;
	}

	public void setPriceChanged(boolean isPriceChanged) {
		this.isPriceChanged = isPriceChanged;
	}


	/**
	 * Becomes true only through setRunAsNextCommand, when no roam is at the head of the label's
	 * queue.
	 */
	public boolean isRunAsNextCommand() {
		return this.runAsNextCommand;
	}

	public void setLifeCycleCallbacks(PLLifeCycleCallbacks lifeCycleCallbacks) {
		this.lifeCycleCallbacks = lifeCycleCallbacks;
	}

	@Override
	public TransmissionPriority getPriority() {
		return priority;
	}



}
