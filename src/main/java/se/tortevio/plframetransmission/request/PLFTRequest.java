/*
 * Represents one transmission request for an ESL in the frame-transmission layer, wrapping a
 * PLRequest and tracking its timing, state and registration. The constructor draws a unique
 * increasing id, seeds nextTransmitTime from NextTransmitTimeServiceImpl and hands itself to the
 * PLRequest as priority-change decider. A scheduler links it to a conduit through
 * connectToTransmissionLayer and unlinks it with removeFromTransmissionLayer. arm flags the data,
 * so that the next getData call prepares it for the basestation type. State reads with actions go
 * through stateLock, and fail, NACK and timeout responses are sent through
 * TransmissionRequestServiceInternal, with roaming requests routed to the roam arbitrator instead.
 */
package se.tortevio.plframetransmission.request;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.esl.predicate.PredicateExecute;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.protocol.IrProtocolService;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.pricerlabel.NextTransmitTimeServiceImpl;
import se.tortevio.pricerlabel.PLGeneratorRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityChangeRequester;

/**
 * The Class PLFTRequest represents a Reqeust for the plFrametransmissionLayer
 * It controls the state of a Request
 * 
 */
@EqualsAndHashCode(callSuper = false, of = "id")
public class PLFTRequest extends PriorityChangeDecider
		implements Cloneable, Comparable<PLFTRequest>, PLGeneratorRequest, PriorityChangeRequester {

	private static final Logger log = LogManager.getLogger(PLFTRequest.class);

	/** The Constant BROADCAST_MINIMUM_TRANSMIT_INTERVAL. */
	public static final int BROADCAST_MINIMUM_TRANSMIT_INTERVAL = 0;

	/**
	 * Sixty seconds in milliseconds: 1000 * 60 = 60,000.
	 */
	public static final int FIRMWARE_UPGRADE_MINIMUM_TRANSMIT_INTERVAL = 1000 * 60;

	/**
	 * Twenty minutes in milliseconds: 1000L * 60 * 20 = 1,200,000; the long literal makes the
	 * product use long arithmetic.
	 */
	public static final long MAX_NEXT_TRANSMISSION_INTERVAL = 1000L * 60 * 20;

	/** The id. */
	@Getter
	protected final long id;

	/** lastTransmitTime. */
	@Getter
	protected long lastTransmitTime;

	/** The next transmission time. */
	protected long nextTransmitTime;

	/** The minimum transmit interval. */
	@Getter
	@Setter
	protected int minimumTransmitInterval;

	/** The state. */
	protected volatile PLFTRequestState state = PLFTRequestState.READY;

	/** The state lock. */
	private ReentrantLock stateLock = new ReentrantLock();

	/** The plRequest. */
	@Getter
	@Setter
	private PLRequest plRequest;

	/** Indicates if the request uses arbitrary data generation. */
	@Getter
	@Setter
	private boolean usesArbitraryDataGeneration;

	/** The subcell. */
	@Getter
	@Setter
	private Subcell subcell;

	/** The TransmitionRequestService for communication by callbacks. */
	@Getter
	private final TransmissionRequestServiceInternal trs;

	/** The PlftRequestData. */
	@Setter
	private PLFTRequestData data;

	/** The conduit. */
	private TransmissionConduit conduit;

	/** The viewInfo. */
	@Getter
	private final ViewInfo viewInfo;

	/*
	 * Set when the request is armed; the data is then prepared for transmission
	 * on the next call to getData.
	 */
	private volatile AtomicBoolean armed = new AtomicBoolean(false);

	/** The idGen. */
	private static final AtomicLong idGen = new AtomicLong(100);

	/**
	 * Set by connectToTransmissionLayer and cleared by removeFromTransmissionLayer, both under
	 * registrationLock; the generated getter reads it without that lock.
	 */
	@Getter
	private TransmissionScheduler transmissionScheduler;

	/**
	 * The calculated transmission time.
	 */
	@Setter
	@Getter
	private long calculatedTransTime;

	/**
	 * Counted up by incNumbetOfTransmissions. A value above 1 makes arm return early, and
	 * canBeRetransmitted compares the count against the protocol's retransmission limit.
	 */
	private AtomicInteger numberOfTransmissions = new AtomicInteger(0);

	/**
	 * Guards the conduit and transmissionScheduler pair, so the two are always set and cleared
	 * together.
	 */
	private final Object registrationLock = new Object();

	/**
	 * Rejects a null plRequest before an id is drawn, so a failed construction uses up no id.
	 * lastTransmitTime starts at 0, and nextTransmitTime starts at the value the service holds for
	 * the barcode.
	 */
	public PLFTRequest(final PLRequest plRequest, final ViewInfo viewInfo, Subcell subcell,
			int minimumTransmitInterval) {
		if (plRequest == null) {
			throw new IllegalArgumentException("Illegal argument, plRequest not allowed to be null");
		}
		// idGen starts at 100 and getAndIncrement gives each instance a distinct id; equals,
		// hashCode and compareTo all depend on that id.
		this.id = idGen.getAndIncrement();
		this.plRequest = plRequest;
		this.subcell = subcell;
		this.minimumTransmitInterval = minimumTransmitInterval;
		this.nextTransmitTime = NextTransmitTimeServiceImpl.getInstance().getNextTransmitTime(plRequest.getBarcode());
		this.viewInfo = viewInfo;
		this.trs = PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class);
		// Hands this request to the PLRequest as its PriorityChangeDecider; this is done last,
		// after every field has been assigned.
		plRequest.setPriorityChangeDecider(this);
	}

	public void incNumbetOfTransmissions() {
		this.numberOfTransmissions.incrementAndGet();
	}

	/**
	 * Broadcast ESLs and request types that do not support retransmission always return false,
	 * before any protocol service is looked up.
	 */
	public boolean canBeRetransmitted() {
		if (getBarcode().isBroadcastESL() || plRequest.getRequestType().doesNotSupportRetransmission()) {
			return false;
		} else {
			IrProtocolService protService = PricerApplicationContextHolder.getBean(IrProtocolService.class);
			// The first transmission counts as one, so count minus one is the number of
			// retransmissions already made. Example: with a protocol limit of 2, counts 1 and 2
			// give 0 and 1, both below 2, so the result is true; a count of 3 gives 2, so the
			// result is false.
			return numberOfTransmissions.get() - 1 < protService.getRetransmissions(plRequest.getActiveProtocol());
		}
	}

	/**
	 * Gets the data.
	 *
	 * @param bsType
	 *            the basestation type
	 * @return the data
	 */
	public PLFTRequestData getData(final BasestationTypes bsType) {
		// Data must be injected with setData before any fetch; without it, both getData and arm
		// throw.
		if (data == null) {
			log.debug("L65562 : Internal error, no data supplied, cannot be fetched.");
			throw new IllegalStateException("Internal error, no data supplied, cannot be fetched.");
		}
		// compareAndSet clears the flag atomically, so when several threads call getData after one
		// arm, only one of them prepares the data.
		if (armed.compareAndSet(true, false)) {
			log.debug("L65987 : {} PLFTRequest preparing for transmission.", getPlRequest().getBarcode());
			data.prepareForTransmission(bsType);
			// The data must point back to this request; if the two-way link does not match, this
			// throws, but only after preparation has already run.
			if (data.getPlftRequest() != this) {
				log.debug(
						"L44559 : Internal error, reference loop out of sync, plftrequest -> data -> getplftreq does not refer to same plftrequest.!");
				throw new PricerRuntimeException("Internal error, reference loop out of sync!");
			}
		}
		return data;
	}

	public PLFTDataGenerator getDataGenerator() {
		// Dereferences data directly, so with no data set this fails with a NullPointerException
		// rather than the IllegalStateException that getData throws.
		return data.getDataGenerator();
	}

	public PLRequestType getPLRequestType() {
		return this.plRequest.getRequestType();
	}

	public boolean isOfType(PLRequestType type) {
		return this.plRequest.isOfType(type);
	}

	/**
	 * Gets the barcode.
	 *
	 * @return the barcode
	 */
	public ValidESLBarcode getBarcode() {
		return plRequest.getBarcode();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy through Object.clone: the copy keeps the same id, so it is equal to the
		// original, and it shares the locks, atomics, plRequest and data objects.
		return super.clone();
	}

	public boolean isESLRecharged(long currentTime) {
		// The comparison is strict, so at currentTime equal to nextTransmitTime the label does not
		// yet count as recharged.
		return currentTime > nextTransmitTime;
	}

	public void removeFromTransmissionLayer() {
		TransmissionConduit conduitTmp;
		TransmissionScheduler transmissionSchedulerTmp;
		// Both references are swapped out under the lock, so a concurrent connect or a second
		// remove sees a consistent pair; the slower remove and recalc calls then run outside the
		// lock.
		synchronized (registrationLock) {
			conduitTmp = conduit;
			transmissionSchedulerTmp = transmissionScheduler;
			this.conduit = null;
			this.transmissionScheduler = null;
		}
		// A second call, or a call made before connecting, finds null here and returns without
		// touching any conduit or scheduler.
		if (conduitTmp == null) {
			log.trace(
					"L26389 : {} PLFTRequest id: {} Already removed (Not registered with a Conduit, eg not scheduled for transmission). "
							+ "Happens when unregistering an ESL from roaming if the label is only scheduled and not actually transmitted to or similar.",
					this.getBarcode(), this.getId());
			return;
		}
		conduitTmp.remove(this);
		log.debug("L44378 : {} Removed from conduit, requesting recalc.", this.getBarcode());
		// The scheduler that was captured together with the conduit is asked to recalculate
		// asynchronously, and only after the request has left the conduit.
		transmissionSchedulerTmp.recalcActiveTransmissionAsync(this);
		log.debug("L67491 : {} PLFTRequest id: {} unregistered from transmission layer.", this.getBarcode(),
				this.getId());
	}

	public void connectToTransmissionLayer(TransmissionScheduler transmissionScheduler, TransmissionConduit conduit) {
		// Both must be non-null, so that removeFromTransmissionLayer can use the scheduler
		// whenever it finds a conduit.
		if (transmissionScheduler == null || conduit == null) {
			throw new IllegalArgumentException("Transmission layer connection cannot be null.");
		}
		synchronized (registrationLock) {
			this.transmissionScheduler = transmissionScheduler;
			this.conduit = conduit;
		}
	}

	public void arm() {
		// Once more than one transmission has happened, arm returns without setting the flag, so
		// getData hands back the data without preparing it again.
		if (numberOfTransmissions.get() > 1) {
			log.debug("L44234 : {} Not arming, in retransmission mode.", getBarcode());
			return;
		}
		// The data check comes before the flag is set, so at this point a request is never armed
		// without data.
		if (data == null) {
			log.debug("L65981 : Internal error, no data supplied, cannot be fetched.");
			throw new IllegalStateException("Internal error, no data supplied, cannot be fetched.");
		}
		log.debug("L65982 : {} PLFTRequest armed for transmission preparation.", getPlRequest().getBarcode());
		armed.set(true);
	}

	@Override
	public int compareTo(final PLFTRequest that) {
		// Ordering is by PLRequest priority and then by id; equal ids compare as 0, which keeps
		// ordering consistent with equals.
		if (this == that || this.id == that.id) {
			return 0;
		} else {
			if (this.plRequest.getPriority() == that.plRequest.getPriority()) {
				// Ties on priority fall back to id, so two distinct requests never compare as 0;
				// for example, ids 101 and 105 at equal priority give -1 for 101.
				return this.getId() > that.getId() ? 1 : -1;
			} else {
				return this.plRequest.getPriority().compareTo(that.plRequest.getPriority());
			}
		}
	}

	/**
	 * Sends a fail response.
	 */
	public void sendFailResponse() {
		// Looks the service up in the application context again instead of using the trs field.
		TransmissionRequestServiceInternal trs = PricerApplicationContextHolder
				.getBean(TransmissionRequestServiceInternal.class);
		log.debug("L65977 : Sending fail response for request: {}", this.id);
		PLFTResponse plftResponse = new PLFTResponse(this);
		// The response is marked failed and gets a fresh response-data object linked back to it
		// before it is sent.
		plftResponse.setFailed(true);
		PLFTResponseDataImpl data = new PLFTResponseDataImpl(plftResponse);
		plftResponse.setData(data);
		trs.sendResponse(plftResponse);
	}

	/**
	 * Sends a NACK response.
	 */
	public void sendNACKResponse() {
		log.debug("L44482 : {} NACK response sent.", getBarcode());
		// Roaming requests get no direct response. The roam arbitrator processes a null response
		// instead, but only if the processResponse predicate accepts the current state while
		// stateLock is held.
		if (isOfType(PLRequestType.ROAMING)) {
			try {
				getStateAndExecuteLocked(PLFTRequestState::processResponse,
						() -> getTrs().getRoamArbitrator().processRoamResponse(null, this));
			} catch (Exception e) {
				log.debug("L44413 : {} Should never happen", getBarcode());
				throw new PricerRuntimeException("Should never happen!");
			}
		} else {
			PLFTResponse plftResponse = new PLFTResponse(true, this);
			PLFTResponseDataImpl data = new PLFTResponseDataImpl(plftResponse);
			plftResponse.setData(data);
			getTrs().sendResponse(plftResponse);
		}
	}

	/**
	 * Sends a time out response.
	 */
	public void sendTimeOutResponse() {
		// Roaming timeouts go to the roam arbitrator and leave lastTransmitTime and
		// nextTransmitTime unchanged.
		if (isOfType(PLRequestType.ROAMING)) {
			getTrs().getRoamArbitrator().processTimedOutRequest(this);
		} else {
			log.debug("D26100 : {} Request TIMED_OUT, Sending Response to PL. RequestId : {}", this.getBarcode(),
					this.getId());
			PLFTResponse plftResponse = new PLFTResponse(this);
			plftResponse.setRoaming(false);
			plftResponse.setTimedOut(true);
			PLFTResponseDataImpl data = new PLFTResponseDataImpl(plftResponse);
			plftResponse.setData(data);
			// Records the timeout as the last transmission and moves nextTransmitTime to now plus
			// minimumTransmitInterval, both before the response is sent.
			this.setLastTransmitTime(System.currentTimeMillis());
			this.updateNextTransmitTime();
			getTrs().sendResponse(plftResponse);
		}
	}

	/**
	 * Sets the last transmit time.
	 *
	 * @param lastTransmitTime
	 *            the lastTransmitTime to set
	 */
	public void setLastTransmitTime(long lastTransmitTime) {
		// The trace line and the ordering warning are evaluated only when debug is enabled; the
		// assignment below happens in every case.
		if (log.isDebugEnabled()) {
			log.trace("L66014 : {} Setting setLastTransmitTime: " + lastTransmitTime + " : "
					+ new Date(lastTransmitTime), getBarcode());
			if (lastTransmitTime < nextTransmitTime) {
				log.warn("L66011 : {} Last transmitt time before next transmit time, should never happen!",
						getBarcode());
			}
		}
		this.lastTransmitTime = lastTransmitTime;
	}

	/**
	 * Update next transmit time.
	 */
	public void updateNextTransmitTime() {
		// Suppliers defer computing the values and the formatted date strings until the debug
		// level is known to be enabled.
		log.debug("L66010 : {} New next transmission time [old/new]: [{}/{}][{}/{}]", this::getBarcode,
				() -> nextTransmitTime, () -> lastTransmitTime + minimumTransmitInterval,
				() -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(nextTransmitTime)),
				() -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(lastTransmitTime + minimumTransmitInterval)));
		// Example: a lastTransmitTime of 1,000,000 with an interval of 60,000 gives 1,060,000;
		// with an interval of 0, the next time equals the last.
		this.nextTransmitTime = lastTransmitTime + minimumTransmitInterval;
	}

	/**
	 * Gets the next transmit time.
	 *
	 * @return the nextTransmitTime
	 */
	public long getNextTransmitTime() {
		return nextTransmitTime;
	}

	/**
	 * Returns the earliest transmit time for when the last transmit time is
	 * unknown: the current time plus the minimum transmit interval.
	 *
	 * @return the earliest transmit time
	 */
	public long getEarliestTransmitTimeWhenLastTransmitTimeIsUnknown() {
		return System.currentTimeMillis() + minimumTransmitInterval;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "PLFTRequest  [id=" + id + ", lastTransmitTime=" + lastTransmitTime + ", " + "nextTransmitTime="
				+ nextTransmitTime + ", state=" + state + ", " + "viewInfo=" + viewInfo + ", subcell=" + subcell + ", "
				+ "PLRequestId=" + getPlRequest().getId() + "]";
	}

	public boolean hasEslFeature(EslFeature feature) {
		return plRequest.hasEslFeature(feature, plRequest.getBarcode());
	}

	/**
	 * Gets the state snapshot.
	 *
	 * @return the state. This is a snapshot and might change quite soon. It will
	 *         definitely change before the function even returns.
	 */
	public PLFTRequestState getStateSnapshot() {
		// State is a volatile field and do not need locking.
		return this.state;
	}

	public void setStateOverwriteLocked(final PLFTRequestState state) {
		// Takes the same lock as getStateAndExecuteLocked, so an overwrite cannot land between a
		// predicate test and its action.
		stateLock.lock();
		try {
			this.state = state;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Evaluates predicate and executes function depending on the predicate.
	 *
	 * @param pred
	 * @param execute
	 * @return the result of the evaluation, what kind of action was taken
	 */
	public GetStateResult getStateAndExecuteLocked(final Predicate<PLFTRequestState> pred,
			PredicateExecute execute) throws Exception {
		stateLock.lock();
		try {
			// The predicate reads state while the lock is held, and the action runs under the same
			// lock, so the state it saw cannot change before the action finishes. Because the lock
			// is reentrant, the action may itself call setStateOverwriteLocked.
			boolean doit = pred.test(state);
			if (!doit) {
				return GetStateResult.NOT_EXECUTED;
			}
			// Exceptions from execute propagate to the caller, and the finally block still
			// releases the lock.
			execute.execute();
			return GetStateResult.EXECUTED;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Outcome of getStateAndExecuteLocked, telling the caller whether the action ran or the
	 * predicate rejected the state.
	 */
	public static enum GetStateResult {
		EXECUTED, NOT_EXECUTED;

		public boolean isExecuted() {
			return this == EXECUTED;
		}
	}

	public DiagnosticsInfoPLFTRequest generateDiagnosticsInfo() {
		try {
			// Any RuntimeException while collecting, such as from a null subcell or null data,
			// yields a diagnostics object that holds the stack trace instead of propagating.
			DiagnosticsInfoPLFTRequest result = new DiagnosticsInfoPLFTRequest(id,
					new DiagnosticsInfoTime(lastTransmitTime), new DiagnosticsInfoTime(nextTransmitTime),
					minimumTransmitInterval, state, System.identityHashCode(stateLock), usesArbitraryDataGeneration,
					subcell.getSubcellId(), viewInfo != null ? viewInfo.toString() : "", armed.get(),
					numberOfTransmissions.get(), System.identityHashCode(registrationLock));
			// The PLRequest and data diagnostics are attached after the main record is built; a
			// failure at this stage also falls into the catch and discards the partial record.
			DiagnosticsInfoPLRequest diPLRequest = plRequest.generateDiagnosticsInfo();
			result.setPlRequest(diPLRequest);
			result.setPlftRequestData(data.generateDiagnosticsInfo());
			return result;
		} catch (RuntimeException ex) {
			return new DiagnosticsInfoPLFTRequest(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	/**
	 * Get data that was added to the request indicated by class type.
	 * 
	 * @param clazz the indicator
	 * @return the data
	 */
	public <T> T getCommandData(Class<T> clazz) {
		return plRequest.getCommandData(clazz);
	}

	public ProtocolSpecification getActiveProtocol() {
		return plRequest.getActiveProtocol();
	}

}
