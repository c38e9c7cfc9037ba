/*
 * Keeps an in-memory catalog of loaded electronic shelf labels (PricerLabel objects) and moves
 * each label through its requests. queueInitialRequest loads or creates the label and either
 * starts the request or queues it on the label. processRequest runs a request, processResponse
 * handles the transmission result, and processRequestResponsePerformed commits the resulting
 * state; through executeNextRequest it then starts the label's next queued request or unloads the
 * label. Link and unlink requests get a database pre-process step that writes link rows and can
 * rewrite the request's type, model and subcell. getPricerLabelOrLoad takes the per-barcode lock,
 * the request entry points release it in finally blocks, and counters per ESL state, per battery
 * state and of IR keys are seeded at start-up, adjusted as labels change and published to the
 * server status service.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLLifeCycleService;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPricerLabel;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.rnc.excpetion.FailedLabelException;
import se.tortevio.eslconfig.rnc.excpetion.RCEngineExecutionException;
import se.tortevio.jpa.repositories.PricerLabelRepository;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.broadcast.BroadcastPricerLabel;
import se.tortevio.pricerlabel.d1.D1PLDBManager;
import se.tortevio.pricerlabel.d1dm.RoamCommandData;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.irKey.IRKeyPLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.poster.PosterPricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskPLRequest;
import se.tortevio.pricerlabel.request.InitalTaskPLRequest;
import se.tortevio.pricerlabel.request.InitialTaskForArbitraryUnlink;
import se.tortevio.pricerlabel.request.InitialTaskForUnlinkResultingInUpdate;
import se.tortevio.pricerlabel.request.InitialTaskUnlink;
import se.tortevio.pricerlabel.request.PLRequestTaskResult;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

/**
 * Spring service registered under the name PLLifeCycleService; it also reports its loaded labels
 * and lock state to diagnostics through addDiagnosticsInfo.
 */
@Service("PLLifeCycleService")
public class PLLifeCycleServiceImpl implements PLLifeCycleService, GeneratesDiagnosticsInfo {
	private static final Logger log = LogManager.getLogger(PLLifeCycleServiceImpl.class);
	private final CommonServices commonServices;
	private final DeviceCapabilityReaderInternal devCap;
	private final StickersServiceInternal stickersService;
	private final TransmissionRequestServiceInternal trs;
	private final ItemServiceInternal itemService;
	/**
	 * Receives requests that are ready to be generated; queueInitialRequest and executeNextRequest
	 * add to it.
	 */
	private final PLGeneratorQueue plGeneratorQueue;
	private final NextTransmitTimeService nextTransmitTimeService;
	private final EslTimeTracker eslTimeTrackerService;
	private final PricerLabelDao pricerLabelDao;
	private final IDBFactory dbFactory;
	private final SubcellServiceInternal subcellService;
	private final ESLConfigurationServiceInternal configService;
	private final PricerLabelRepository plRepo;
	private final ServerStatusServiceInternal serverStatusService;
	private final CloudApiServiceInternal cloudApiService;
	private final IRKeyPLDBManager irKeyPLDBManager;
	private final PLDBManager pldbManager;
	private final DMPLDBManager dmpldbManager;
	private final D1PLDBManager d1pldbManager;
	private final SystemParameterInternal systemParameter;
	private final PricerLabelImageServiceInternal imageService;
	/**
	 * Used only by executeNextRequest to queue the roaming request created when nothing else was
	 * transmitted; handle uses the PLRequestQueue singleton instead.
	 */
	private final PLRequestQueue plRequestQueue;

	/**
	 * Loaded labels keyed by barcode PL id; only addDiagnosticsInfo reads it directly, and all
	 * other access goes through the synchronized catalog wrapper.
	 */
	private final Map<Long, PricerLabel> backingCatalog = new HashMap<Long, PricerLabel>();
	// Make a synchronized version of our map, that will only allow one thread
	// at a time to access the map.
	private final Map<Long, PricerLabel> catalog = Collections.synchronizedMap(backingCatalog);
	/**
	 * Per-barcode lock. getPricerLabelOrLoad and executeNextRequest lock it, and the entry points
	 * unlock in finally blocks, so lock calls for one barcode nest: processRequest still holds the
	 * lock while processRequestResponsePerformed locks and unlocks it again.
	 */
	private BarcodeLock barcodeLock = new BarcodeLockImpl();
	// This is the state counter, where we count how many instances of
	// different states we have. This is used for the online status
	// information.
	// It is set up in the post construct as well as changed in the
	// updatePLState method whenever we change state.
	private final AtomicLong states[] = new AtomicLong[7];
	/**
	 * Count of IR key labels, seeded from the repository in postConstruct and changed afterwards
	 * only through adjustStates.
	 */
	private final AtomicLong numIrKeys = new AtomicLong();
	/**
	 * Battery counters indexed by ESLBatteryState.getId(); the array is sized by the number of
	 * enum constants, so every id must be below that count.
	 */
	private final AtomicLong batStates[] = new AtomicLong[ESLBatteryState.values().length];

	/**
	 * Constructor injection; the PLDBManager bean is chosen by qualifier name, and the counter
	 * arrays hold no AtomicLong objects until postConstruct runs.
	 */
	@Autowired
	public PLLifeCycleServiceImpl(final CommonServices commonServices, final DeviceCapabilityReaderInternal devCap,
                                  final StickersServiceInternal stickersService, final TransmissionRequestServiceInternal trs,
                                  final ItemServiceInternal itemService, final PLGeneratorQueue plGeneratorQueue,
                                  final NextTransmitTimeService nextTransmitTimeService,
                                  final EslTimeTracker eslTimeTrackerService, final PricerLabelDao pricerLabelDao,
                                  final IDBFactory dbFactory, final SubcellServiceInternal subcellService,
                                  final ESLConfigurationServiceInternal configService, final PricerLabelRepository plRepo,
                                  final ServerStatusServiceInternal serverStatusService,
                                  final CloudApiServiceInternal cloudApiService, final IRKeyPLDBManager irKeyPLDBManager,
                                  @Qualifier("PLDBManager") final PLDBManager pldbManager, final DMPLDBManager dmpldbManager,
                                  final D1PLDBManager d1pldbManager, final SystemParameterInternal systemParameter,
                                  final PricerLabelImageServiceInternal imageService,
                                  final PLRequestQueue plRequestQueue) {
		this.devCap = devCap;
		this.stickersService = stickersService;
		this.trs = trs;
		this.commonServices = commonServices;
		this.itemService = itemService;
		this.plGeneratorQueue = plGeneratorQueue;
		this.nextTransmitTimeService = nextTransmitTimeService;
		this.eslTimeTrackerService = eslTimeTrackerService;
		this.pricerLabelDao = pricerLabelDao;
		this.dbFactory = dbFactory;
		this.subcellService = subcellService;
		this.configService = configService;
		this.plRepo = plRepo;
		this.serverStatusService = serverStatusService;
		this.cloudApiService = cloudApiService;
		this.irKeyPLDBManager = irKeyPLDBManager;
		this.dmpldbManager = dmpldbManager;
		this.d1pldbManager = d1pldbManager;
		this.systemParameter = systemParameter;
		this.imageService = imageService;
		this.plRequestQueue = plRequestQueue;
		this.pldbManager = pldbManager;
	}

	/**
	 * Builds the counters before any request is handled. Each slot is first created at zero, so a
	 * state missing from the repository's grouped counts stays at zero rather than null; each row,
	 * an Object[] of {state, count}, then overwrites its slot. For example, rows {OK, 120} and
	 * {ROAMING, 4} leave WAITING_FOR_UPDATE and FAILED at 0. Every state and battery state is then
	 * published, zeros included, followed by the IR key count.
	 */
	@PostConstruct
	@Transactional(readOnly = true)
	@Override
	public void postConstruct() {
		Arrays.stream(ESLState.values()).forEach(i -> states[i.getId()] = new AtomicLong(0));
		plRepo.getEslStates().forEach(item -> {
			ESLState state = (ESLState) ((Object[]) item)[0];
			long num = (long) ((Object[]) item)[1];
			states[state.getId()].set(num);
		});
		Arrays.stream(ESLState.values()).forEach(e -> serverStatusService.setValue(ServerStatusSubsystem.PL, e.getKey(),
				states[e.getId()].get()));

		Arrays.stream(ESLBatteryState.values()).forEach(i -> batStates[i.getId()] = new AtomicLong(0));
		plRepo.getEslBatteryStates().forEach(item -> {
			ESLBatteryState state = (ESLBatteryState) ((Object[]) item)[0];
			long num = (long) ((Object[]) item)[1];
			batStates[state.getId()].set(num);
		});
		Arrays.stream(ESLBatteryState.values()).forEach(e -> serverStatusService.setValue(ServerStatusSubsystem.PL,
				e.getKey(), batStates[e.getId()].get()));

		numIrKeys.set(plRepo.getNumIrKeys());
		serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS, numIrKeys.get());
	}

	/**
	 * Runs one request on its label. Loading takes the barcode lock that the finally block
	 * releases, and a failed load ends the request with the load's result code. pl.processRequest
	 * returns the next command state or throws DoneProcessNextException to end early. In every
	 * case, including failures that become FAILED, processRequestResponsePerformed completes the
	 * request with no response.
	 */
	@Override
	public void processRequest(final PLRequest plRequest) {
		try {
			final ESLLoadInfo plInfo = getPricerLabelOrLoad(plRequest, true);
			final Optional<PricerLabel> optionalPl = plInfo.getPl();
			if (!optionalPl.isPresent()) {
				terminatePlRequest(plRequest, plInfo);
				return;
			}

			final PricerLabel pl = optionalPl.get();

			// Applies the counter deltas reported by loading, such as WAITING_FOR_UPDATE -1 and OK
			// +1 when a cached label is first found linked in the database.
			adjustStates(pl, plInfo.getStateChange(), plInfo.getBattStateAdjust(), plInfo.irKeyStateAdjust);

			plRequest.getPlRequest().setPriorityIfHigher(pl.getPrioForQueueHead());

			// Broadcast labels skip auto-overlay generation and trace logging.
			if (!plRequest.getBarcode().isBroadcastESL()) {
				// Generate an AutoOverlay if the ESL is Segments and if this feature is enabled in systemparameters.
				if (devCap.getDriverType(pl.getBarcode()).getDisplayType() == EslDisplayType.SEGMENT
						&& systemParameter.getBoolean(SystemParameters.CREATE_CHANGED_STICKERS_BATCH)) {
					final ESLProperties props = pldbManager.getPLProperties(pl.getBarcode());
					try {
						// An overlay failure is only logged and does not stop the request.
						stickersService.generateAutoOverlay(pl, plRequest, props);
					} catch (RCEngineExecutionException | ItemNotExistException e) {
						log.error("E43416 : Error when generating auto overlay, message: " + e.getMessage(), e);
					}
				}
				log.trace("L67128 : {} Executing request: {}", plRequest.getBarcode(), plRequest);
			}

			eslTimeTrackerService.trackOnRequest(pl, plRequest);
			// A FailedLabelException from either the label or the completion call ends the request
			// as FAILED; a RuntimeException does the same after logging, so the callbacks still
			// run.
			try {
				CommandState status;
				try {
					status = pl.processRequest(plRequest);
				} catch (final DoneProcessNextException e) {
					status = handle(plRequest, e);
				}
				processRequestResponsePerformed(plRequest, status, null);
			} catch (final FailedLabelException e) {
				processRequestResponsePerformed(plRequest, CommandState.FAILED, null);
				log.warn("L52168 : Label with barcode {} is failed due to : {}", plRequest.getBarcode().getBarcode(),
						e.getMessage());
			} catch (final RuntimeException e) {
				log.error("E42312 : Error in processing request for PLBarcode " + plRequest.getBarcode(), e);
				// Even if we fail, we should complete the request.
				processRequestResponsePerformed(plRequest, CommandState.FAILED, null);
			}
		} finally {
			// Releases the lock taken in getPricerLabelOrLoad, whose first step is the lock, so
			// this runs even when loading failed.
			barcodeLock.unlock(plRequest.getBarcode());
		}
	}

	/**
	 * Ends a request whose label could not be loaded. INTERNAL_ERROR, the code used when the label
	 * is missing from the database or the database failed, also marks the ESL failed on its own
	 * connection. Any other code, such as ERROR_INVALID_PL_PRODUCT from a rejected link, only
	 * reaches the callbacks, with no ESL state.
	 */
	public void terminatePlRequest(final PLRequest plRequest, final ESLLoadInfo plInfo) {
		// Nobody will manage this most probably a DB error.
		if (plInfo.getLinkResult() == ResultCode.INTERNAL_ERROR)
			failEsl(plRequest);

		plRequest.callAllCallbacks(plInfo.getLinkResult(), null);
	}

	/**
	 * Turns an early termination into DONE_PROCESS_NEXT. A replacement request carried by the
	 * exception goes onto the PLRequestQueue singleton, so it is scheduled like a new request
	 * rather than run now. The log message is built through suppliers and is only evaluated when
	 * debug is on.
	 */
	private static CommandState handle(final PLRequest plRequest, final DoneProcessNextException e) {
		log.debug("L67480 : {} Request id {} of type {} requested early termination. {}", plRequest::getBarcode,
				plRequest::getId, plRequest::getRequestType,
				() -> e.getPlRequestToCreate() == null ? "No new PLRequest was requested."
						: "A PLRequest of type: " + e.getPlRequestToCreate().getPlRequest().getRequestType()
								+ " was created instead.");
		if (e.getPlRequestToCreate() != null)
			PLRequestQueue.getInstance().add(e.getPlRequestToCreate());

		return CommandState.DONE_PROCESS_NEXT;
	}

	/**
	 * Handles a transmission response for the request that caused it. Broadcast responses, and
	 * responses whose request is missing or marked to be ignored, return before any lock is taken,
	 * so the finally block is never reached for them. Otherwise the label is loaded, the next
	 * transmit time is stored, and the label processes the response; the resulting state goes to
	 * processRequestResponsePerformed together with the response.
	 */
	@Override
	public void processResponse(final PLFTResponse response) {
		final PLRequest plRequest = response.getPlRequest();
		final PLFTRequest plftRequest = response.getPlftRequest();

		log.debug("L67145 : {} Processing response for PLResponse:  {}", plftRequest.getBarcode(), response);
		log.debug("L67129 : {} Processing response for PLFTRequest: {}", plftRequest.getBarcode(), plftRequest);
		log.debug("L67130 : {} Processing response for PLRequest:   {}", plftRequest.getBarcode(), plRequest);

		// For broadcast labels only SETBASEPAGE_BROADCAST responses continue.
		if (plftRequest.getBarcode().isBroadcastESL()
				&& !plRequest.isOfType(PLRequestType.SETBASEPAGE_BROADCAST)) {
			log.debug("L65664 : {} Response for broadcast esl command, ignoring. ", response.getBarcode());
			return;
		}

		if (plRequest == null || plRequest.isIgnoreResponse()) {
			log.debug("L65527 : Ignoring incoming response for request: {}", plRequest);
			return;
		}

		try {
			final ESLLoadInfo plInfo = getPricerLabelOrLoad(plRequest, true);
			final Optional<PricerLabel> optionalPl = plInfo.getPl();
			if (!optionalPl.isPresent()) {
				terminatePlRequest(plRequest, plInfo);
				return;
			}

			final PricerLabel pl = optionalPl.get();

			plRequest.setPriorityIfHigher(pl.getPrioForQueueHead());

			log.debug("L66012 : {} Fetching next transmit time from request, new time: {}", pl::getBarcode,
					() -> plftRequest.getNextTransmitTime() + "/" + new Date(plftRequest.getNextTransmitTime()));
			// The next transmit time comes from the transmission request, not from the response,
			// and is stored before the response is judged, so it is kept even for failed
			// responses.
			nextTransmitTimeService.updateNextTransmitTime(pl.getBarcode(), plftRequest.getNextTransmitTime());

			log.debug("A18547 : {} Response received, Type: {}, state [RFT]: [{}]", plftRequest.getBarcode(),
					plRequest.getRequestType(), response.rftState());

			// A failed response ends the request as FAILED without asking the label.
			if (response.isFailed()) {
				log.info("L65946 : PLFTResponse reports failed state. No further processing for this command. Barcode: {}",
						pl.getBarcode());
				processRequestResponsePerformed(plRequest, CommandState.FAILED, response);
				return;
			}

			// There was a valid response if the following code was executed.
			if (response.isTimedOut()) {
				// Request types that abort on time-out finish as DONE_PROCESS_NEXT. For every
				// other type the time-out is rewritten as a roaming response, so the label handles
				// it as roaming.
				if (plRequest.getRequestType().abortPLRequestIfTimedOut()) {
					log.debug("L67156 : {} Time out for a request type: {} where all processing should be dropped. Marking any possible scheduled jobs as done.",
							pl.getBarcode(), plRequest.getRequestType());
					processRequestResponsePerformed(plRequest, CommandState.DONE_PROCESS_NEXT, response);
					return;
				}

				log.debug("L65947 : {} PLFTRespons reports Time Out. Response is converted to roam=true. ",
						pl.getBarcode());
				response.setRoaming(true);
				response.setTimedOut(false);
			}

			// Time tracking sees the response after any time-out has been rewritten as roaming.
			eslTimeTrackerService.trackOnResponse(pl, response);

			log.trace("L42498 : {} Response received from PLFT. RequestId {} isRoaming {} ", pl.getBarcode(),
					plftRequest.getId(), response.isRoaming());
			try {
				CommandState status;
				try {
					status = pl.processResponse(response);
				} catch (final DoneProcessNextException e) {
					status = handle(plRequest, e);
				}
				processRequestResponsePerformed(plRequest, status, response);
			} catch (final FailedLabelException e) {
				// Unlike the RuntimeException case, the response is not passed on here, so no
				// final task from it runs.
				processRequestResponsePerformed(plRequest, CommandState.FAILED, null);
				log.warn(
						"L52227 : Label with barcode " + plRequest.getBarcode().getBarcode()
								+ " is failed due to : " + e.getMessage());
			} catch (final RuntimeException e) {
				log.error("E42319 : Error in processing response for PLBarcode " + pl.getBarcode() + ": "
						+ e.getMessage(), e);
				processRequestResponsePerformed(plRequest, CommandState.FAILED, response);
			}
		} finally {
			barcodeLock.unlock(plRequest.getBarcode());
		}

	}

	/**
	 * Load info for a label already in the catalog: successful, marked as already loaded, with no
	 * counter changes.
	 */
	private ESLLoadInfo createEmptyForOKLoaded(final PricerLabel pl) {
		return new ESLLoadInfo(pl, true, ResultCode.SUCCESS, new HashMap<>(), 0, 0);
	}

	/**
	 * Runs the database work a request needs before it can be transmitted, inside the caller's
	 * transaction, and returns the result with counter deltas to apply only after commit. LINK
	 * writes the link rows. UNLINK_ABSTRACT works out what unlinking needs and rewrites the
	 * request into a concrete type, model, subcell and initial task. Any initial task then runs.
	 * pl and lastResponse may be null, as when a label is being created. postChecks runs on every
	 * exit, early returns included, with the result code reached by then.
	 */
	private PreProcessResultInfo performPreProcessRequestTask(final IConnection con, final PLRequest plRequest,
															  final PricerLabel pl,
															  final PLFTResponse lastResponse) throws SQLException {
		// Existence is checked on the caller's connection, so rows written earlier in the same
		// transaction count.
		boolean eslInDB = pldbManager.plExists(con, plRequest.getBarcode());

		log.debug("L67441 : {} ESL exists in db: {}", plRequest.getBarcode(), eslInDB);

		// A request on a label that is not in the database is dropped with INTERNAL_ERROR unless
		// its type works on unlinked labels; terminatePlRequest then also marks the ESL failed.
		if (!plRequest.getBarcode().isBroadcastESL() && !eslInDB
				&& !plRequest.getRequestType().performedOnUnlinkedESL()) {
			log.debug("L67329 : {} Not in DB and not a link request. Dropping request: {}", plRequest.getBarcode(),
					plRequest);
			return new PreProcessResultInfo(ResultCode.INTERNAL_ERROR, false, new HashMap<>(), 0, 0);
		}

		ResultCode result = ResultCode.SUCCESS;
		boolean existsInDBAfterCall = eslInDB;
		final Map<ESLState, Long> stateChangeOnCommit = new HashMap<>();
		long battStateAdjust = 0;
		long irKeyAdjust = 0;

		try {
			if (plRequest.isOfType(PLRequestType.LINK)) {
				// A LINK without a driver is answered through the callbacks right here.
				if (!plRequest.hasDriver()) {
					log.warn("L44235 : {} EslType has no driver", plRequest.getBarcode());
					plRequest.callAllCallbacks(ResultCode.ERROR_INVALID_PL_PRODUCT, null);
					return new PreProcessResultInfo(ResultCode.ERROR_INVALID_PL_PRODUCT, false, new HashMap<>(), 0, 0);
				}

				log.debug("L67443 : {} Performing LINK pre-process task", plRequest.getBarcode());

				final PLRequestTypeDataLink linkData = plRequest.getCommandDataAndClear(PLRequestTypeDataLink.class);
				final LinkResultData linkResult;

				boolean irKey = false;

				// IR key labels use their own link path; all other labels go through linkPL, which
				// also receives the live label when there is one.
				if (plRequest.hasEslFeature(EslFeature.IR_KEY, plRequest.getBarcode())) {
					linkResult = linkIrKey(con, plRequest.getBarcode(), !eslInDB, linkData.getSubcellId());
					irKey = true;
				} else
					linkResult = linkPL(con, plRequest.getBarcode(), !eslInDB, linkData, pl);

				// Set even when linking failed; callers only use it after a successful result.
				existsInDBAfterCall = true;
				if (linkResult.isSuccess()) {
					// Only a first link adds the label to the counters: one more
					// WAITING_FOR_UPDATE, one for its battery state and, for IR keys, one more
					// key. Relinking a label that already exists changes no count.
					if (!eslInDB) {
						stateChangeOnCommit.put(ESLState.WAITING_FOR_UPDATE, 1L);
						battStateAdjust = 1;
						if (irKey)
							irKeyAdjust = 1;
					}
					if (log.isDebugEnabled()) {
						if (plRequest.getModelId() != linkResult.getModelId()) {
							log.debug(
									"L67334 : {} Linking caused the model id to change from {} to {}",
									plRequest.getBarcode(), plRequest.getModelId(), linkResult.getModelId());
						}
						if (plRequest.getSubcell() != linkResult.getSubcell()) {
							log.debug(
									"L67327 : {} Linking caused the subcell to change from {} to {}",
									plRequest.getBarcode(), plRequest.getSubcell(), linkResult.getSubcell());
						}
						log.debug("L67328 : {} Linking with item {}", plRequest.getBarcode(),
								linkData.getItemId());
					}
					// The request is pointed at the model and subcell the link resolved, which can
					// differ from the ones it arrived with.
					plRequest.setModelId(linkResult.getModelId());
					plRequest.setSubcell(linkResult.getSubcell());
				}
				result = linkResult.getLinkResult();

				log.debug("L67445 : {} LINK pre-process task result: {}", plRequest.getBarcode(), result);
			} else if (plRequest.isOfType(PLRequestType.UNLINK_ABSTRACT)) {
				log.debug("L67444 : {} Performing UNLINK_ABSTRACT pre-process task", plRequest.getBarcode());

				final PLRequestTypeDataUnlink unlinkData = plRequest.getCommandDataAndClear(
						PLRequestTypeDataUnlink.class);
				final UnlinkResultData unlinkResult;

				if (plRequest.hasEslFeature(EslFeature.IR_KEY, plRequest.getBarcode()))
					unlinkResult = unlinkIrKey(con, plRequest.getBarcode(), unlinkData.getSubcellId());
				else
					unlinkResult = unlink(con, plRequest.getBarcode(), unlinkData.getSubcellId(),
							unlinkData.isForBackoffice(), unlinkData.getLinkOrder(), plRequest);

				// On failure the request keeps its abstract type, and only the error code is
				// returned.
				if (unlinkResult.isSuccess()) {
					log.debug("L67391 : {} Initial link request changed into a {}",
							plRequest::getBarcode, unlinkResult::getNewType);

					if (log.isDebugEnabled() && plRequest.getSubcell() != unlinkResult.getSubcell()) {
						log.debug(
								"L67392 : {} Unlinking caused the subcell to change from {} to {}",
								plRequest.getBarcode(), plRequest.getSubcell(), unlinkResult.getSubcell());
					}

					// When the label was last heard roaming, an unlink that turns into a plain
					// UPDATE is sent as FORCED_UPDATE instead.
					if (plRequest.getRequestType().isUnlinkRelated()
							&& unlinkResult.getNewType() == PLRequestType.UPDATE
							&& lastResponse != null && lastResponse.isRoaming())
						unlinkResult.setNewType(PLRequestType.FORCED_UPDATE);

					// From here on the request continues as the type the unlink resolved, for
					// example UPDATE after unlinking one position of a multi-item label, with its
					// initial task set for the step below.
					plRequest.setModelId(unlinkResult.getModelId());
					plRequest.setSubcell(unlinkResult.getSubcell());
					plRequest.setInitialTask(unlinkResult.getTask());
					plRequest.setRequestType(unlinkResult.getNewType());
				}
				result = unlinkResult.getLinkResult();

				log.debug("L67446 : {} UNLINK_ABSTRACT pre-process task result: {}", plRequest.getBarcode(), result);
			} else if (plRequest.getRequestType().hasPreProcessTask()) {
				// Any other type that claims a pre-process task has no handler here and fails.
				log.error("L44660 : Internal error: Request type {} with preprocess task not handled.",
						plRequest.getRequestType());

				return new PreProcessResultInfo(ResultCode.ERROR_INITIAL_TASK_FAILED, false, new HashMap<>(), 0, 0);
			}

			// The initial task runs on a QueryExecutor over the same connection, so its writes
			// share the caller's transaction. Its counter deltas are added to those above, and the
			// task is cleared so it cannot run a second time.
			if (result.isSuccess() && plRequest.getInitialTask() != null) {
				final QueryExecutor qe = new QueryExecutor(con.getConnection());
				final PLRequestTaskResult execute;
				try {
					execute = plRequest.getInitialTask().execute(qe, plRequest, pl);
					stateChangeOnCommit.putAll(execute.getStateChangeOnCommit());
					battStateAdjust += execute.getBattStateAdjust();
					irKeyAdjust += execute.getIrKeyStateAdjust();
					plRequest.setInitialTask(null);
				} catch (SQLException ex) {
					plRequest.callAllCallbacks(ResultCode.ERROR_INITIAL_TASK_FAILED, null);
					return new PreProcessResultInfo(ResultCode.ERROR_INITIAL_TASK_FAILED, false, new HashMap<>(), 0, 0);
				}

				// A task that fails or throws answers all callbacks with
				// ERROR_INITIAL_TASK_FAILED; rolling back is left to the caller.
				if (!execute.getResult().isSuccess()) {
					plRequest.callAllCallbacks(ResultCode.ERROR_INITIAL_TASK_FAILED, null);
					return new PreProcessResultInfo(ResultCode.ERROR_INITIAL_TASK_FAILED, false, new HashMap<>(), 0, 0);
				}
			}
		} finally {
			plRequest.getCallbacks().postChecks(
					new PLLifeCycleCallbacks.PostCheckResponse(result, ESLState.WAITING_FOR_UPDATE, con));
		}

		return new PreProcessResultInfo(result, existsInDBAfterCall, stateChangeOnCommit, battStateAdjust,
				irKeyAdjust);
	}

	/**
	 * Returns the cached label or loads one, and on return the barcode is locked, so the caller
	 * must unlock in a finally block. A cached label not yet initialized from the database is
	 * initialized now; if it is linked, the returned deltas move one label from WAITING_FOR_UPDATE
	 * to OK, for the caller to apply. An uncached label is created in a new transaction that is
	 * committed, with counters adjusted here, only when a label came back, and rolled back
	 * otherwise. Database and runtime errors roll back and yield INTERNAL_ERROR with no label.
	 */
	private ESLLoadInfo getPricerLabelOrLoad(final PLRequest plRequest, final boolean warnOnNonLoaded) {
		IConnection con = null;
		try {
			barcodeLock.lock(plRequest.getBarcode());
			final PricerLabel pl = getPricerLabel(plRequest.getBarcode());

			if (pl != null) {
				log.debug("L67437 : {} ESL loaded already", plRequest.getBarcode());
				final Map<ESLState, Long> result = new HashMap<>();

				if (!pl.isInitializedFromDB()) {
					log.debug("L67438 : {} ESL not intialized from db", plRequest.getBarcode());
					con = dbFactory.createConnection();
					con.setAutoCommit(false);

					final boolean eslInDB = pldbManager.plExists(con, plRequest.getBarcode());

					final ESLLoadInfo eslLoadInfo = initESL(
							con.getConnection(), pl, eslInDB);
					// A non-null result here is the initialization error to return.
					if (eslLoadInfo != null) return eslLoadInfo;

					if(eslInDB){
						result.put(ESLState.WAITING_FOR_UPDATE, -1L);
						result.put(ESLState.OK, 1L);
					}
				}

				return new ESLLoadInfo(pl, true, ResultCode.SUCCESS, result, 0, 0);
			}

			con = dbFactory.createConnection();
			con.setAutoCommit(false);
			final ESLLoadInfo info = createOrLoadPricerLabel(con, plRequest, warnOnNonLoaded);
			final Optional<PricerLabel> optionalPl = info.getPl();

			if (optionalPl.isPresent()) {
				con.commit();
				adjustStates(optionalPl.get(), info.getStateChange(), info.getBattStateAdjust(),
						info.getIrKeyStateAdjust());

				plRequest.getCallbacks().postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse());
			} else
				con.rollback();

			return info;
		} catch (final SQLException ex) {
			log.error("L67339 : SQLException, message: ", ex.getMessage(), ex);
			tryToRollback(con);
			return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(), 0, 0);
		} catch (final RuntimeException e) {
			log.error("E44936 : Unexpected error, message: ", e.getMessage(), e);
			tryToRollback(con);
			return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(), 0, 0);
		} finally {
			// con may still be null here when the label was cached and already initialized.
			dbFactory.freeConnection(con);
		}
	}

	/**
	 * Rolls back only if a connection was opened; a failing rollback is just logged, so the caller
	 * still returns its error result.
	 */
	private void tryToRollback(final IConnection con) {
		if (con == null) return;

		try {
			con.rollback();
		} catch (final SQLException ex) {
			log.error("L67338 : SQLException, message: ", ex.getMessage(), ex);
		}
	}

	/**
	 * Initializes the label from the database if it is linked, or as unlinked otherwise, and
	 * records which. Returns null on success and an INTERNAL_ERROR load info when linked
	 * initialization fails. An unlinked label is marked as not initialized from the database, so
	 * getPricerLabelOrLoad checks the database again on its next use and picks up a link made
	 * later.
	 */
	private ESLLoadInfo initESL(final Connection con, final PricerLabel pl, final Boolean eslInDB) {

		if (eslInDB) {
			log.debug("L67439 : {} Initializing linked ESL.", pl.getBarcode());
			if (!pl.initializeLinkedESL(con)) {
				log.error("L67324 : {} Internal error : Unable to initialize ESL on load.",
						pl.getBarcode());
				return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(),
						0, 0);
			}
		} else {
			log.debug("L67440 : {} Initializing unlinked ESL.", pl.getBarcode());
			pl.initializeUnlinkedESL();
		}
		pl.setInitializedFromDB(eslInDB);
		return null;
	}

	/**
	 * Builds a label that is not in the catalog. The pre-process task runs first with no label, so
	 * a LINK can create the database rows before the label is initialized from them. The new label
	 * is then set to its request type's initial state, which moves the counters, and is put in the
	 * catalog. warnOnNonLoaded is false only for new requests from queueInitialRequest, where an
	 * unloaded label is expected.
	 */
	private ESLLoadInfo createOrLoadPricerLabel(final IConnection con, final PLRequest plRequest, final boolean warnOnNonLoaded)
			throws SQLException {
		if (warnOnNonLoaded)
			log.warn(
					"L65518 : Internal warning. Serious internal problem, esl should have been loaded. May be recoverable. Trying to load esl now. PLRequestType: {} Barcode: {}",
					plRequest.getRequestType(), plRequest.getBarcode());

		final PreProcessResultInfo result = performPreProcessRequestTask(con, plRequest, null, null);
		if (!result.isSuccess()) {
			return new ESLLoadInfo(null, false, result.getCode(), new HashMap<>(),
					0, 0);
		}

		log.trace("L67442 : {} creating esl", plRequest.getBarcode());
		final PricerLabel pl = createPL(plRequest.getBarcode(), devCap);
		if (pl != null) {

			ESLLoadInfo eslLoadInfo = initESL(con.getConnection(), pl, result.isExistsInDBAfterCall());
			if (eslLoadInfo != null) return eslLoadInfo;

			log.debug("D42298 : {} New PL instance created.", plRequest.getBarcode());

			updatePLState(pl, plRequest.getRequestType().getInitialState(), false, con.getConnection(), plRequest);

			// Keyed by the barcode's PL id, the same key that getPricerLabel and the removals use.
			catalog.put(pl.getBarcode().getPLId(), pl);

			return new ESLLoadInfo(pl, false, result.getCode(),
					result.getStateChange(), result.getBattStateAdjust(), result.getIrKeyStateAdjust());
		}
		log.warn("L42296 : Internal error: Unable to load ESL: " + plRequest.getBarcode());

		return new ESLLoadInfo(null, false, ResultCode.INTERNAL_ERROR, new HashMap<>(), 0, 0);
	}

	/**
	 * Moves a label to newState. For non-broadcast labels the old state's counter drops by one and
	 * the new one rises by one, and both are published: OK 10 and WAITING_FOR_UPDATE 3 become 9
	 * and 4 on a move from OK. The state is written through the label on the given connection,
	 * except that a broadcast label under a request only has its in-memory state set. Request
	 * types that send to the cloud queue the label for submission on the same connection.
	 */
	private void updatePLState(final PricerLabel pricerLabel, final ESLState newState, final boolean knownPriceUpdate,
								   final Connection con, final PLRequest plRequest) {

		log.debug("A18546 : {} New state for ESL: {}", pricerLabel.getBarcode(), newState);

		if (!pricerLabel.getBarcode().isBroadcastESL()) {
			serverStatusService.setValue(ServerStatusSubsystem.PL, pricerLabel.getPlState().getKey(),
					states[pricerLabel.getPlState().getId()].decrementAndGet());
			serverStatusService.setValue(ServerStatusSubsystem.PL, newState.getKey(),
					states[newState.getId()].incrementAndGet());
		}

		logStates(pricerLabel.getBarcode(), states, batStates, numIrKeys);

		// plRequest is null when not triggered by a request
		if (plRequest == null)
			pricerLabel.updatePlState(con, newState, knownPriceUpdate);
		else {

			if(pricerLabel.getBarcode().isBroadcastESL()){
				pricerLabel.initPlState(newState);
			} else {
				pricerLabel.updatePlState(con, newState, knownPriceUpdate);
			}

			if (plRequest.getRequestType().sendToCloud())
				cloudApiService.addLabelForSubmission(pricerLabel.getBarcode(), con);
		}
	}

	/**
	 * Chooses the priority of the roaming request that follows a NACK: a LINK whose priority
	 * compares no greater than Link gets RoamAfterInteractiveLink, and every other request gets
	 * Roaming.
	 */
	private TransmissionPriority getPrioForRoam(final PLRequest nackedPLRequest) {
		TransmissionPriority prio = TransmissionPriority.Roaming;
		if (nackedPLRequest.isOfType(PLRequestType.LINK)
				&& nackedPLRequest.getPriority().compareTo(TransmissionPriority.Link) <= 0) {
			log.debug("L44584 : {} NACKed request is link, set prio to RoamAfterInteractiveLink",
					nackedPLRequest.getBarcode());
			prio = TransmissionPriority.RoamAfterInteractiveLink;
		}
		return prio;
	}

	/**
	 * Completes a request once the label has reported a command state; broadcast requests need
	 * nothing. Roaming-related states first drain the label's queue as described below.
	 * ESL_IN_ROAMING_WAITING_FOR_RESPONSE and WAITING_FOR_RESPONSE then only notify callbacks and
	 * return. The other states open a transaction that runs the response's final task, stores the
	 * state the request type maps this status to, and hands over to executeNextRequest. The lock
	 * taken by loading is released in the outer finally.
	 */
	@Override
	public void processRequestResponsePerformed(final PLRequest request, CommandState status, final PLFTResponse response) {
		if (request.getBarcode().isBroadcastESL()) {
			log.debug("L65665 : {} Request/Response handling not needed for Broadcast requests. Ignoring.",
					request.getBarcode());
			return;
		}

		log.debug("L65547 : {} Command processing. Responds with status: {}", request.getBarcode(), status);

		try{
			final ESLLoadInfo plInfo = getPricerLabelOrLoad(request, true);

			final Optional<PricerLabel> optionalPl = plInfo.getPl();
			if (!optionalPl.isPresent()) {
				terminatePlRequest(request, plInfo);
				return;
			}
			final PricerLabel pl = optionalPl.get();

			// A response resets the roam-on-idle flag, setting it again only when a ROAMING
			// request got a roaming answer.
			if(response != null){
				pl.setSendToRoamingOnNoTransmission(false);

				if (request.isOfType(PLRequestType.ROAMING) && response.isRoaming())
					pl.setSendToRoamingOnNoTransmission(true);
			}

			// While roaming, or after a NACK that sends the label to roaming, queued requests are
			// dropped from the head with SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING until the head has
			// a pre-process task or updates properties. That request is kept: while waiting for a
			// roaming response a forced NACK is sent and the method returns, and after a NACK the
			// status becomes DONE_PROCESS_NEXT so that executeNextRequest runs it. For example,
			// queue [A, B] where only B has a pre-process task drops A and keeps B.
			if (pl.peekRequestForExecution() != null
					&& (status == CommandState.ESL_IN_ROAMING_WAITING_FOR_RESPONSE
					|| status == CommandState.NACK_RESPONSE_SEND_TO_ROAMING)) {

				pl.setSendToRoamingOnNoTransmission(true);

				// Each pass either stops at a request to keep or removes the head, so the loop
				// ends.
				PLRequest next;
				while ((next = pl.peekRequestForExecution()) != null) {
					if (next.getRequestType().hasPreProcessTask()
							|| next.getRequestType().isUpdatePropertiesRequest()) {
						if (status == CommandState.ESL_IN_ROAMING_WAITING_FOR_RESPONSE) {
							log.debug("L44662 : {} Forced NACK requested.");
							trs.getRoamArbitrator().sendForcedNackResponse(request.getBarcode());
							return;
						}

						status = CommandState.DONE_PROCESS_NEXT;
						break;
					}

					final PLRequest requestForExecution = pl.getRequestForExecution();
					log.debug("L44661 : {} Response handling aborted of {} due to roaming.", request.getBarcode(), next);
					requestForExecution.callAllCallbacks(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING,
							ESLState.ROAMING);
				}
			}

			// now that we know the state we transit into, we can update the
			// database
			switch (status) {
				case ESL_IN_ROAMING_WAITING_FOR_RESPONSE:
				// The ESL is roaming with a response pending: callbacks report success with
				// ROAMING, and nothing is written.
				request.callAllCallbacks(ResultCode.SUCCESS, ESLState.ROAMING);
					return;
				case NACK_RESPONSE_SEND_TO_ROAMING:
				if (request.isOfType(PLRequestType.FORCED_UPDATE) && request.getRoamStageOnAck() != null) {
					log.debug(
							"D43984 : {} The label was found in roaming but did not respond during forced update",
							request.getBarcode());
				}
				// The roaming request records the NACKed type and the roam stage; queued requests
				// are dropped for roaming before it is queued on the label, so executeNextRequest
				// picks it up next.
				final PLRequest roamRequest = new PLRequest(PLRequestType.ROAMING, request.getBarcode(),
						getPrioForRoam(request));
				roamRequest.setCommandData(new RoamCommandData(request.getRequestType()));
				roamRequest.setRoamStageOnAck(request.getRoamStageOnAck());

				log.debug("L42931 : {} Roaming command created and queued.", request.getBarcode());

				pl.dropQueuedRequestsDueToRoaming();
				pl.addRequestForExecution(roamRequest);
				break;
				case DONE_PROCESS_NEXT:
				log.debug("L67398 : {} Request processed, status=DONE_PROCESS_NEXT.", pl.getBarcode());
				break;
				case FAILED:
				// Callbacks get UNKNOWN with FAILED here, before the FAILED state is stored below.
				request.callAllCallbacks(ResultCode.UNKNOWN, ESLState.FAILED);
				break;
				case WAITING_FOR_RESPONSE:
				// Waiting for the ESL's reply: only the before-transmission callback runs, and
				// nothing is stored yet.
				request.getCallbacks().beforeTransmission(
						new PLLifeCycleCallbacks.BeforeTransmissionResponse(ESLState.WAITING_FOR_UPDATE));
				return;
				default:
				log.error("L44654 : Internal error, forgotten case");
				break;
			}

			// A fresh transaction for the state change; any failure below goes to handleDBError,
			// which fails the label.
			IConnection con = null;
			try {
				con = dbFactory.createConnection();
				con.setAutoCommit(false);
				QueryExecutor qe = new QueryExecutor(con.getConnection());

				if (response != null) {
					final FinalTaskPLRequest finalTask = response.getFinalTask();
					if (finalTask != null) {
						// A successful final task has its counter deltas applied at once; a failed
						// one turns the outcome into FAILED, which then decides the stored state.
						PLRequestTaskResult result = finalTask.execute(qe, response, pl, status);

						if (result.getResult().isSuccess())
							adjustStates(pl, result.getStateChangeOnCommit(), result.getBattStateAdjust(),
									result.getIrKeyStateAdjust());
						else
							status = CommandState.FAILED;
					}
				}

				// The stored state comes from the request type for this status, so the same type
				// can end in different states.
				updatePLState(pl, request.getRequestType().getState(status), request.isPriceChanged(), qe.getConnection(),
						request);

				// When done, call the callbacks with success.
				if (status == CommandState.DONE_PROCESS_NEXT)
					request.callAllCallbacks(ResultCode.SUCCESS, pl.getPlState());

				// Work so far is uncommitted; executeNextRequest commits it on the same
				// connection.
				executeNextRequest(pl, qe, con, request, status, response, plInfo);
			} catch (final SQLException e) {
				log.error("E65544 : Critical database error : Unable to handle ESL, message: " + e.getMessage(), e);

				handleDBError(request, pl, con);
			} catch (final RuntimeException e) {
				log.error("E44937 : Unexpected error : Unable to handle ESL, message: " + e.getMessage(), e);

				handleDBError(request, pl, con);
			} finally {
				if (con != null) dbFactory.freeConnection(con);
			}}finally {
			barcodeLock.unlock(request.getBarcode());
		}
	}

	/**
	 * Fallback when completing a request hit an error. It rolls back and frees the connection in
	 * use, then in a new transaction sets the label FAILED, answers callbacks with INTERNAL_ERROR,
	 * removes the label from the catalog, fails all its queued requests and waits, and removes its
	 * images. If even that fails, the error is only logged and the label stays in the catalog.
	 */
	private void handleDBError(final PLRequest request, final PricerLabel pl, final IConnection con) {
		try {
			if (con != null) {
				con.rollback();
			}
		} catch (final SQLException ex) {
			log.error("L67335 : SQL Exception, message: " + ex.getMessage(), ex);
		}
		if (con != null) {
			dbFactory.freeConnection(con);
		}

		// Trying to fail ESL as a reserve solution.
		IConnection con2 = null;
		try {

			log.debug("L44594 : {} Trying to fail ESL", request.getBarcode());

			con2 = dbFactory.createConnection();
			con2.setAutoCommit(false);

			QueryExecutor qe = new QueryExecutor(con2.getConnection());
			// Goes through updatePLState, so the counters and any cloud submission follow the move
			// to FAILED.
			updatePLState(pl, ESLState.FAILED, false, qe.getConnection(), request);
			qe.commit_transaction();

			request.callAllCallbacks(ResultCode.INTERNAL_ERROR, ESLState.FAILED);

			catalog.remove(pl.getBarcode().getPLId());

			pl.dropAndFailAllQueuedRequestsAndWaits();

			imageService.removeAllImages(request.getBarcode());
		} catch (final SQLException e) {
			log.error("L44593 : Trying to fail ESL, unable to due to: ", e.getMessage(), e);
		} finally {
			dbFactory.freeConnection(con2);
		}
	}

	/**
	 * Starts the label's next request or, when none can run, settles the label. Before the next
	 * request's pre-process, the label is set to that request's initial state and committed, and
	 * the last request's callbacks run. A failed pre-process answers that request and tries the
	 * following one. A successful one is committed, counters are adjusted and the request is
	 * queued for generation, keeping the label loaded. lastRequest and status are null when called
	 * from queueInitialRequest.
	 */
	private void executeNextRequest(final PricerLabel pl, QueryExecutor qe, final IConnection con, PLRequest lastRequest,
									final CommandState status, final PLFTResponse response, final ESLLoadInfo plInfo)
			throws SQLException {
		// Callers already hold this barcode's lock, so this is a nested lock matched by the unlock
		// in the finally block.
		barcodeLock.lock(pl.getBarcode());
		try {
			PLRequest nextRequest;
			// A request is taken if it is marked to run as the next command or the label waits for
			// no id; a label waiting for an id leaves ordinary queued requests in place.
			while ((nextRequest = pl.peekRequestForExecution()) != null
					&& (nextRequest.isRunAsNextCommand() || !pl.isWaitingForAnyId())) {

				log.debug("L44562 : {} Next request to be processed: {}, is a nextCommand: {}, ESL Waiting For id: {}",
						pl.getBarcode(), nextRequest, nextRequest.isRunAsNextCommand(), pl.isWaitingForAnyId());
				nextRequest = pl.getRequestForExecution();
				if (lastRequest != null) {
					log.debug("L67124 : {} Setting PL state to next request inital state",
							lastRequest.getBarcode());

					// After each commit a new QueryExecutor is made on the same connection for the
					// steps that follow.
					updatePLState(pl, nextRequest.getRequestType().getInitialState(),
							lastRequest.isPriceChanged(), qe.getConnection(), lastRequest);

					qe.commit_transaction();

					lastRequest.callAllCallbacks(ResultCode.SUCCESS, pl.getPlState());

					qe = new QueryExecutor(con.getConnection());
				}
				else {
					log.debug("L44705 : {} Setting PL state to next request initial state",
							pl.getBarcode());

					updatePLState(pl, nextRequest.getRequestType().getInitialState(), false,
							qe.getConnection(), nextRequest);
					qe.commit_transaction();

					qe = new QueryExecutor(con.getConnection());
				}

				final PreProcessResultInfo result = performPreProcessRequestTask(con,
						nextRequest, pl, response);
				// Rollback undoes only the work after the last commit, that is the pre-process
				// itself. The initial-state change committed above stays and is then replaced with
				// the last request's state, or kept when there is no last request.
				if (!result.isSuccess()) {

					qe.rollback();
					qe = new QueryExecutor(con.getConnection());

					if (lastRequest != null)
						updatePLState(pl, lastRequest.getRequestType().getState(status),
								lastRequest.isPriceChanged(), qe.getConnection(), lastRequest);

					nextRequest.callAllCallbacks(result.getCode(), pl.getPlState());

					// Try to execute next request
					continue;
				}
				qe.commit_transaction();

				adjustStates(pl, result.getStateChange(), result.getBattStateAdjust(),
						result.getIrKeyStateAdjust());
				nextRequest.getCallbacks().postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse());

				// Execute next command as long as we are executing
				// commands on this queue.
				pl.setCurrentlyExecutingPLRequest(nextRequest);

				log.debug("L65548 : {} Queueing next request from esl queue, next request: {}",
						nextRequest.getBarcode(), nextRequest);
				// Returning here keeps the label in the catalog with the started request as its
				// current one.
				plGeneratorQueue.add(nextRequest);
				log.debug("D65521 : {} Instance not removed from catalog.", pl.getBarcode());
				return;
			}

			// if we get here, we know we didn't execute any new commands
			if (pl.isWaitingForAnyId()) {
				// The label waits for a specific request id, so it stays loaded in
				// WAITING_FOR_UPDATE with no executing request, whether or not other requests are
				// queued.
				if (nextRequest != null) {
					log.debug("L44603 : {} ESL has next request, but not a waited for, keeping ESL loaded, but not queing up a PLRequest.",
							pl.getBarcode());
				} else {
					log.debug("L44604 : {} ESL has no next request, but is waiting for a PLRequest, keeping ESL loaded.",
							pl.getBarcode());
				}

				updatePLState(pl, ESLState.WAITING_FOR_UPDATE, false, qe.getConnection(), lastRequest);

				// Said ESL is not executing commands since we have none to
				// execute
				pl.setCurrentlyExecutingPLRequest(null);

				log.debug("L44605 : {} Instance not removed from catalog. Hard WfU state set.",
						pl.getBarcode());
			} else {
				// Not waiting: if roaming was due but nothing was transmitted, the label stays
				// loaded in WAITING_FOR_UPDATE and a ROAMING request for its home subcell is
				// queued to run as its next command; otherwise the label is destroyed and removed
				// from the catalog.
				if (pl.isSendToRoamingOnNoTransmission()) {
					log.debug(
							"L44674 : {} ESL was in roaming (or was supposed to go to roaming) but the interrupting request caused no transmission. No remainging queued up request, sending to roaming.",
							pl.getBarcode());

					updatePLState(pl, ESLState.WAITING_FOR_UPDATE, false, qe.getConnection(), lastRequest);

					// Said ESL is not executing commands since we have none to
					// execute
					pl.setCurrentlyExecutingPLRequest(null);

					log.debug("L44675 : {} Instance not removed from catalog. Hard WfU state set.",
							pl.getBarcode());

					final PLRequest roam = new PLRequest(PLRequestType.ROAMING, pl.getBarcode(),
							TransmissionPriority.Roaming);
					roam.setSubcell(pl.getHomeSubcell());
					roam.setRunAsNextCommand(pl);

					plRequestQueue.add(roam);
				} else {
					log.debug("L44563 : {} No next request on queue", pl.getBarcode());

					pl.setCurrentlyExecutingPLRequest(null);

					// Destroy first, then remove from the catalog
					pl.destroy(qe, response != null ? response.getResponseList() : null);
					catalog.remove(pl.getBarcode().getPLId());
					log.debug("D44057 : {} Instance removed from catalog", pl.getBarcode());
				}
			}
			// One commit covers whichever branch ran, before the last request's callbacks.
			qe.commit_transaction();

			// Call callbacks for last executed request.
			if (lastRequest != null) {
				lastRequest.callAllCallbacks(ResultCode.SUCCESS, pl.getPlState());
			}
		} finally {
			log.debug("L44512 : Current catalog size: {}", catalog::size);
			barcodeLock.unlock(pl.getBarcode());
		}
	}

	/**
	 * A subcell id counts as supplied only when it is non-null and non-empty, so an empty home
	 * subcell from the database falls through to the backoffice subcell.
	 */
	private boolean subcellSupplied(final String subcell) {
		return subcell != null && !subcell.isEmpty();
	}

	private boolean subcellSupplied(final Subcell subcell) {
		return subcell != null;
	}

	/**
	 * Adds counter deltas after a commit. State deltas are skipped for broadcast labels. Battery
	 * and IR key deltas apply only to labels initialized from the database, with the battery delta
	 * going to the label's current battery state. For example, {WAITING_FOR_UPDATE: -1, OK: 1}
	 * turns WAITING_FOR_UPDATE 4 and OK 9 into 3 and 10.
	 */
	private void adjustStates(final PricerLabel pricerLabel, final Map<ESLState, Long> stateChanges,
							  final long battStateAdjust, final long irKeyAdjust) {
		log.trace("L44694 : {} Adjusting state counters.", pricerLabel.getBarcode());

		stateChanges.entrySet().forEach(e -> {
			if (!pricerLabel.getBarcode().isBroadcastESL()) {
				states[e.getKey().getId()].addAndGet(e.getValue());
				serverStatusService.setValue(ServerStatusSubsystem.PL, e.getKey().getKey(),
						states[e.getKey().getId()].get());
			}
		});

		if (pricerLabel.isInitializedFromDB() && battStateAdjust != 0)
			changeBatteryStateStatus(
					Collections.singletonList(new BatteryStatusChange(pricerLabel.getEslBatteryState(), battStateAdjust)));

		if (pricerLabel.isInitializedFromDB() && irKeyAdjust != 0)
			serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS,
					numIrKeys.addAndGet(irKeyAdjust));

		logStates(pricerLabel.getBarcode(), states, batStates, numIrKeys);
	}

	/**
	 * Entry point for a new request. Broadcast requests go straight to the generator queue, and
	 * requests on labels without a driver fail through callbacks. Otherwise the label is loaded,
	 * taking the lock that the finally block releases. A label loaded just now runs the request at
	 * once; an already loaded label queues it, under the roaming and waited-for-id rules below.
	 */
	@Override
	public void queueInitialRequest(final PLRequest plRequest) {
		final PLRequestType requestType = plRequest.getRequestType();

		// Missing required extra data is treated as an internal error and thrown, not answered
		// through callbacks.
		if (requestType.getRequiredExtraData() != null
				&& !plRequest.commandDataExists(requestType.getRequiredExtraData())) {
			log.error(
					"L67325 : {} Internal Error: Request Type {} requires extra data of type: {}, not provided!",
					plRequest.getBarcode(), requestType, requestType.getRequiredExtraData());
			throw new IllegalArgumentException("Internal Error: Request Type requires extra data");
		}

		// Broadcast requests bypass loading, locking and the label's queue.
		if (plRequest.getBarcode().isBroadcastESL()) {
			plGeneratorQueue.add(plRequest);
			return;
		}

		if (!plRequest.hasDriver()) {
			log.warn("L44287 : {} Trying to use an ESL for which there is no driver.",
					plRequest.getBarcode());
			plRequest.callAllCallbacks(ResultCode.ERROR_INVALID_PL_PRODUCT, ESLState.FAILED);
			return;
		}

		try{
			final ESLLoadInfo plInfo = getPricerLabelOrLoad(plRequest, false);

			final Optional<PricerLabel> optionalPl = plInfo.getPl();
			if (!optionalPl.isPresent()) {
				terminatePlRequest(plRequest, plInfo);
				return;
			}
			final PricerLabel pl = optionalPl.get();

			// Requests without a subcell are sent through the label's home subcell.
			if (plRequest.getSubcell() == null) plRequest.setSubcell(pl.getHomeSubcell());

			// The ESL was already loaded.
			if (plInfo.isWasAlreadyLoaded()) {
				log.debug("L65555 : {} Adding request to internal ESL queue: {}",
						plRequest.getBarcode(), plRequest);

				// Now checking if the esl is in roaming at the moment,
				// but possibly the esl may have failed, but that is
				// harder to determine.
				if (pl.getPlState() == ESLState.ROAMING) {
					// Roaming label: types marked dropIfRoaming are dropped. Types with no
					// pre-process task that are not property updates are also dropped, after a
					// roam sweep for FORCED_UPDATE or a roam ping in the home subcell otherwise.
					// Everything else is queued, and a forced NACK makes it run through the
					// roaming path.
					if (requestType.dropIfRoaming()) {
						log.debug(
								"L65657 : {} Dropping request of type: {} the esl is roaming. Type not permissable to run on romaing esl.",
								plRequest.getBarcode(), plRequest);

						plRequest.callAllCallbacks(ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING,
								pl.getPlState());

						return;
					} else if (!requestType.hasPreProcessTask()
							&& !requestType.isUpdatePropertiesRequest()) {
						if (plRequest.isOfType(PLRequestType.FORCED_UPDATE)) {
							log.debug(
									"L44652 : {} {} dropped as ESL is in roam state. Performing roam sweep and resetting level.",
									plRequest.getBarcode(), plRequest);
							trs.getRoamArbitrator().executeRoamSweepAndResetLevel(
									plRequest.getBarcode(), plRequest.getPriority());
							plRequest.callAllCallbacks(
									ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, ESLState.ROAMING);
						} else {
							log.debug(
									"L44653 : {} {} dropped as ESL is in roam state. Performing roam ping in home subcell",
									plRequest.getBarcode(), plRequest);
							trs.getRoamArbitrator().executeRoamPingInSubcell(
									plRequest.getBarcode(), pl.getHomeSubcell(), plRequest.getPriority());
							plRequest.callAllCallbacks(
									ResultCode.SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING, ESLState.ROAMING);
						}
						return;
					}

					// If the label refuses the request this is only logged, and the callbacks are
					// not called.
					final boolean requestAdded = pl.addRequestForExecution(plRequest);
					if (!requestAdded) {
						log.warn(
								"L44658 : {} Internal error, unlink/link request {} dropped. ESL not unlinked/linked.",
								plRequest.getBarcode(), plRequest);
						return;
					}

					// This request will run using roaming mechanics
					trs.getRoamArbitrator().sendForcedNackResponse(plRequest.getBarcode());
					// The running request is offered the queue head's priority, which may now be
					// higher.
					final PLRequest running = pl.getCurrentlyExecutingPLRequest();
					if (running != null)
						running.offerNewPriority(running, pl.getPrioForQueueHead(), running);
					pl.setSendToRoamingOnNoTransmission(true);

					return;
				} else if (pl.isWaitingForAnyId()) {
					// WARNING This code depends on the state information being
					// up to date in memory and not in db.
					boolean isExecutingRequest = pl.getCurrentlyExecutingPLRequest() != null;

					if (!isExecutingRequest && pl.isWaitingForId(plRequest.getId())) {
						// We have no currently executing request (but ESL
						// is loaded) and the waited-for request arrived.

						log.debug(
								"L44543 : {} Has no currently executing request (but is loaded) and the waited-for request arrived for execution. Executing request: {}",
								plRequest.getBarcode(), plRequest);

						pl.removeWaitForNextId(plRequest.getId());

						IConnection con = null;
						try {
							con = dbFactory.createConnection();
							con.setAutoCommit(false);
							final QueryExecutor qe = new QueryExecutor(con.getConnection());

							// The wait is cleared first; executeNextRequest then starts this
							// request with no last request, so only its initial state is committed
							// before its pre-process.
							pl.addRequestForExecution(plRequest);
							executeNextRequest(pl, qe, con, null, null, null, createEmptyForOKLoaded(pl));
						} catch (final SQLException e) {
							log.error(
									"L44557 : Critical database error : Unable to update state, message: "
											+ e.getMessage(), e);

							// A database error here fails the whole label through handleDBError.
							handleDBError(plRequest, pl, con);
							return;
						} catch (final RuntimeException e) {
							log.error("L44938 : Unexpected error : Unable to update state, message: "
									+ e.getMessage(), e);

							handleDBError(plRequest, pl, con);
							return;
						} finally {
							if (con != null) dbFactory.freeConnection(con);
						}
						return;
					} else if (!isExecutingRequest && !pl.isWaitingForId(plRequest.getId())) {
						// We have no current executing request (but is
						// loaded). This is not the waited-for request, so
						// we add it to the queue as usual.
						log.debug(
								"L44544 : {} Has no current executing request (but is loaded). This request is not the one waited-for. Adding request to esl queue: {}",
								plRequest.getBarcode(), plRequest);
					} else if (isExecutingRequest && pl.isWaitingForId(plRequest.getId())) {
						// We have a currently executing request, and the
						// one we waited for has arrived.
						log.debug(
								"L44546 : {} Is executing command. Waited-for request arrived, adding to head of queue.",
								plRequest.getBarcode());
						pl.removeWaitForNextId(plRequest.getId());
					} else if (isExecutingRequest && !pl.isWaitingForId(plRequest.getId())) {
						// We have a currently executing request, and the
						// one we did not wait for has arrived.
						// Not much needed by the pl object, cue it up in
						// it's queue and check when the current command is
						// done.
						log.debug(
								"L44545 : {} Is executing command. Waiting for: {}, adding {} to queue",
								plRequest.getBarcode(), pl.getWaitForNextId(), plRequest);
					}
				}

				// Every loaded, non-roaming case except the waited-for request already run above
				// reaches the label queue here. When the queue head's priority compares lower than
				// the running request's, for example a queued request ranked ahead of it, that
				// priority is offered to the running request.
				final boolean requestAdded = pl.addRequestForExecution(plRequest);
				if (requestAdded) {
					// Check with pl if new plop prio is higher than
					// that of current executing plop (IFF there is a
					// currently executing plop)
					final TransmissionPriority queuePrio = pl.getPrioForQueueHead();
					if (pl.getCurrentlyExecutingPLRequest() != null
							&& queuePrio.compareTo(pl.getCurrentlyExecutingPLRequest().getPriority()) < 0) {
						// Offer the higher priority to the running request
						final PLRequest running = pl.getCurrentlyExecutingPLRequest();
						if (running != null)
							running.offerNewPriority(running, queuePrio, running);
					}
				}
			} else {
				// The ESL was loaded now.
				log.debug("L65654 : {} No current request for ESL, executing request: {}",
						plRequest.getBarcode(), plRequest);
				// A label loaded just now has nothing running, so the request becomes its current
				// one and goes straight to the generator queue.
				pl.setCurrentlyExecutingPLRequest(plRequest);

				plGeneratorQueue.add(plRequest);
			}
		} finally {
			barcodeLock.unlock(plRequest.getBarcode());
		}
	}

	/**
	 * Marks the ESL failed in the database on its own connection; errors are logged and otherwise
	 * ignored, since the request is being ended anyway.
	 */
	private void failEsl(PLRequest plRequest) {
		IConnection conn = null;
		try {
			conn = dbFactory.createConnection();
			pricerLabelDao.failEsl(conn.getConnection(), plRequest.getBarcode());
		} catch (final SQLException e) {
			log.warn("L45144 : Critical database error : Unable to update ESL state to FAILED, message: "
					+ e.getMessage(), e);
			return;
		} finally {
			dbFactory.freeConnection(conn);
		}
	}

	// Instantiates and returns a PricerLabel for the driver type of the barcode
	private PricerLabel createPL(final ValidESLBarcode barcode, final DeviceCapabilityReaderInternal devCap) {
		// The checks run in this order: a barcode whose driver has one of the four listed features
		// gets a plain PricerLabel even if it is a broadcast barcode, and a type matching none of
		// the branches throws IllegalArgumentException.
		final EslDriverType driverType = devCap.getDriverType(barcode);

		if (driverType.hasFeature(EslFeature.D1, barcode)
				|| driverType.hasFeature(EslFeature.MCMI, barcode)
				|| driverType.hasFeature(EslFeature.DM, barcode)
				|| driverType.hasFeature(EslFeature.IR_KEY, barcode)) {

			return new PricerLabel(barcode, commonServices, itemService);
		} else if (barcode.isBroadcastESL())
			return new BroadcastPricerLabel(barcode, commonServices, itemService);
		else if (driverType.hasFeature(EslFeature.POSTER, barcode)) {
			return new PosterPricerLabel(barcode, commonServices, itemService);
		}

		log.error("L65153 : Internal error, unhandled esl type: " + driverType.getName());
		throw new IllegalArgumentException("Internal error, unhandled esl type: " + driverType);
	}

	/**
	 * Broadcast labels are never cached: each call builds a new one and initializes it with a null
	 * connection. Other labels come from the catalog, or null if not loaded.
	 */
	private PricerLabel getPricerLabel(final ValidESLBarcode barcode) {
		if (barcode.isBroadcastESL()) return getPricerLabelDontStore(null, barcode);

		return catalog.get(barcode.getPLId());
	}

	private PricerLabel getPricerLabelDontStore(final Connection con, final ValidESLBarcode barcode) {
		final PricerLabel pl = createPL(barcode, devCap);
		if (pl != null) pl.initializeLinkedESL(con);

		return pl;
	}

	/**
	 * Builds and initializes a label from the database on its own connection without adding it to
	 * the catalog or taking the barcode lock; returns null on database or runtime errors.
	 */
	@Override
	public PricerLabel getPricerLabelDontStore(final ValidESLBarcode barcode) {
		IConnection con = null;
		try {
			con = dbFactory.createConnection();

			return getPricerLabelDontStore(con.getConnection(), barcode);
		} catch (final SQLException ex) {
			log.error("L67341 : SQLException, message: " + ex.getMessage(), ex);
			return null;
		} catch (final RuntimeException e) {
			log.error("L44939 : Unexpected error, message: " + e.getMessage(), e);
			return null;
		} finally {
			dbFactory.freeConnection(con);
		}
	}

	/**
	 * Labels leave the catalog when executeNextRequest finds nothing to run or handleDBError fails
	 * them, so a non-empty catalog means some label still has work or a wait in progress.
	 */
	@Override
	public boolean isAnyEslLoaded() {
		return !catalog.isEmpty();
	}

	///////////////////////////////////////////////////////////////
	// Unlink stuff
	//////////////////////////////////////////////////////////////

	@Data
	private static class SubcellInfo {
		private final ResultCode result;
		private final Subcell subcell;

		public boolean isSuccess() {
			return result.isSuccess();
		}
	}

	/**
	 * An IR key can be unlinked only while it is linked; the request becomes
	 * UNLINK_INIT_FINDING_LINKED with no model or initial task, sent through the resolved subcell.
	 */
	private UnlinkResultData unlinkIrKey(final IConnection con, final ValidESLBarcode barcode, final String subcellId) {
		final boolean isvalidLink = pldbManager.isLinked(con.getConnection(), barcode);
		if (!isvalidLink) return new UnlinkResultData(ResultCode.ERROR_NO_LINK);

		final SubcellInfo subcellInfo = getTransmissionSubcell(barcode, subcellId, false);

		return new UnlinkResultData(ResultCode.SUCCESS, null, subcellInfo.getSubcell(), null, null,
				PLRequestType.UNLINK_INIT_FINDING_LINKED);
	}

	/**
	 * Result of a link attempt: on error only the code is set; on success it also holds the model,
	 * the subcell and the full position-to-item map the label will carry.
	 */
	@Data
	@AllArgsConstructor
	private static class LinkResultData {
		private final ResultCode linkResult;
		private final ConfigId modelId;
		private final Subcell subcell;
		private final Map<Integer, ValidItemId> linkOrder;

		public LinkResultData(final ResultCode linkResult) {
			this(linkResult, null, null, null);
		}

		public boolean isSuccess() {
			return linkResult.isSuccess();
		}
	}

	/**
	 * Result of resolving an unlink. newType is mutable because performPreProcessRequestTask may
	 * upgrade UPDATE to FORCED_UPDATE afterwards; task is the initial task that does the database
	 * work later.
	 */
	@Data
	private static class UnlinkResultData {
		private final ResultCode linkResult;
		private final ConfigId modelId;
		private final Subcell subcell;
		private final Map<Integer, ValidItemId> linkOrder;
		private final InitalTaskPLRequest task;
		private PLRequestType newType;

		public UnlinkResultData(final ResultCode linkResult) {
			this(linkResult, null, null, null, null, null);
		}

		public boolean isSuccess() {
			return linkResult.isSuccess();
		}

		@ConstructorProperties({"linkResult", "modelId", "subcell", "linkOrder", "task", "newType"})
		public UnlinkResultData(final ResultCode linkResult, final ConfigId modelId, final Subcell subcell,
								final Map<Integer, ValidItemId> linkOrder, final InitalTaskPLRequest task,
								final PLRequestType newType) {
			this.linkResult = linkResult;
			this.modelId = modelId;
			this.subcell = subcell;
			this.linkOrder = linkOrder;
			this.task = task;
			this.newType = newType;
		}
	}

	/**
	 * Decides how an unlink goes ahead while only reading the database; the returned initial task
	 * does the work later. It needs a backoffice subcell, and a multi-link found under another
	 * barcode with the same id is a duplicate. A label with no link, unless it is a poster, still
	 * gets an arbitrary unlink. A link order on a multi-item model removes only that position when
	 * several are linked: {0: a, 1: b} unlinking 1 leaves {0: a} and turns the request into
	 * UPDATE. With only that position linked, the full unlink below runs.
	 */
	private UnlinkResultData unlink(final IConnection con, final ValidESLBarcode barcode, final String subcellId,
                                    final boolean forBackoffice, final Integer linkOrder, final PLRequest plRequest)
			throws SQLException {
		try {
			if (subcellService.getBackOfficeSubcell() == null)
				return new UnlinkResultData(ResultCode.ERROR_NO_SUBCELLS);

			final MultiLink mlink = pldbManager.getMultiLink(con.getConnection(), barcode, subcellService);
			if (mlink != null && !mlink.getBarcode().equals(barcode)) {
				return new UnlinkResultData(ResultCode.ERROR_DUPLICATE_PLID);
			}
			if (mlink == null) {
				// A poster without a link cannot be unlinked.
				if (plRequest.hasEslFeature(EslFeature.POSTER, barcode)) {
					return new UnlinkResultData(ResultCode.ERROR_NO_LINK);
				}
				final SubcellInfo subcellInfo = getTransmissionSubcell(barcode, subcellId, forBackoffice);
				return new UnlinkResultData(subcellInfo.getResult(), null, subcellInfo.getSubcell(), null,
						new InitialTaskForArbitraryUnlink(), PLRequestType.UNLINK_INIT_FINDING_NOT_LINKED);
			}

			if (linkOrder != null) {
				final ESLModel model = configService.getModel(mlink.getModelId());
				if (model.isMultiItemSupported()) {
					// Poster models skip the position check.
					if (!model.getLinkPositions().contains(linkOrder)
							&& model.getProduct().getDisplayType() != EslDisplayType.POSTER) {
						log.debug("D65483 : Invalid link order provided. Does not exist in model.");
						return new UnlinkResultData(ResultCode.ERROR_INVALID_LINK_POSITION_PROVIDED);
					}

					if (!mlink.getLinkOrder().containsKey(linkOrder)) {
						return new UnlinkResultData(ResultCode.ERROR_NO_LINK);
					}

					if (mlink.getLinkOrder().size() > 1) {
						log.debug("L65460 : {} Unlinking parts of a multi-item model. Unlinking posistion: " + linkOrder, barcode);

						final InitalTaskPLRequest task = new InitialTaskForUnlinkResultingInUpdate(subcellService,
								Collections.singletonList(linkOrder));

						// A copy of the link map without the removed position, so the multi-link
						// itself stays unchanged.
						final Map<Integer, ValidItemId> linkOrderLight = new HashMap<>(mlink.getLinkOrder());
						linkOrderLight.remove(linkOrder);

						return new UnlinkResultData(ResultCode.SUCCESS, mlink.getModelId(), mlink.getSubcell(),
								linkOrderLight, task, PLRequestType.UPDATE);
					}
				} else {
					// Non-multi-item models reject a positive position.
					if (linkOrder > 0) {
						log.debug(
								"L65488 : Unlinking with specified linkorder > 0 when the ESL is linked to a non multi item model, barcode: "
										+ barcode + " linkorder: " + linkOrder);
						return new UnlinkResultData(
								ResultCode.ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM);
					}
				}
			}

			// Full unlink of the label, carried out later by InitialTaskUnlink.
			final InitialTaskUnlink task = new InitialTaskUnlink();
			final SubcellInfo subcellInfo = getTransmissionSubcell(barcode, subcellId, forBackoffice);

			return new UnlinkResultData(subcellInfo.getResult(), null, subcellInfo.getSubcell(), null, task,
					PLRequestType.UNLINK_INIT_FINDING_LINKED);
		} catch (final UnknownDeviceType e) {
			return new UnlinkResultData(ResultCode.ERROR_INVALID_PL_PRODUCT);
		}
	}

	///////////////////////////////////////////////////////////////
	// Link stuff
	//////////////////////////////////////////////////////////////

	private LinkResultData linkIrKey(final IConnection con, final ValidESLBarcode barcode,
			final boolean createFirstLink, final String subcellId) throws SQLException {

		// An IR key can be linked only once. It is registered under the requested subcell, or the
		// backoffice one when that id is unknown; an existing database row is updated, otherwise a
		// new one is inserted.
		final MultiLink link = pldbManager.getMultiLink(con.getConnection(), barcode, subcellService);
		if (link != null) return new LinkResultData(ResultCode.ERROR_LABEL_ALREADY_LINKED);

		Subcell subcell;
		try {
			subcell = subcellService.getSubcell(subcellId);
		} catch (final NoSubcellFoundException e) {
			subcell = subcellService.getBackOfficeSubcell();
		}

		if (!createFirstLink)
			pldbManager.updatePLInfo(con, subcell, barcode, new ArrayList<>());
		else
			irKeyPLDBManager.insertPricerLabelInfo(con, (byte) 1, subcell, barcode, barcode.getPLTypeId());

		// IR keys are linked with a fixed model id and item id at position 0, and the result map
		// holds just that item at position 0.
		final ConfigId modelId = new ConfigId(-1);
		final ValidItemId valid = new ValidItemId("-1");
		final Link latestLink = new Link(barcode, valid, modelId, 0, true);

		irKeyPLDBManager.createLink(con.getConnection(), latestLink, Collections.EMPTY_LIST);
		irKeyPLDBManager.updatePLSubcell(con, subcell, barcode);

		final Map<Integer, ValidItemId> linkOrder4LinkRequest = new HashMap<>();
		linkOrder4LinkRequest.put(0, valid);

		return new LinkResultData(ResultCode.SUCCESS, modelId, subcell, linkOrder4LinkRequest);
	}

	/**
	 * Links a label to an item, writing link and label rows on the caller's connection. It
	 * validates type and product, clears ghost links, then resolves the model and the link
	 * position, removes any link the new one replaces, and creates the new link. The result code
	 * tells plain success apart from relinking a label or a position to another item, or from
	 * falling back to the backoffice subcell.
	 */
	private LinkResultData linkPL(final IConnection con, final ValidESLBarcode barcode, final boolean createFirstLink,
            					  final PLRequestTypeDataLink linkData, final PricerLabel pl)
			throws SQLException {

		if (!configService.eslTypeIdExist(barcode.getPLTypeId())) {
			log.info("L65266 : Trying to link unsupported ESL Type : " + barcode.getPLTypeId());
			return new LinkResultData(ResultCode.ERROR_INVALID_PL_PRODUCT);
		} else if (!configService.hasProduct(barcode)) {
			return new LinkResultData(ResultCode.ERROR_INVALID_PL_PRODUCT);
		}

		// Ghost links are cleared before the existing link is read, so they are not counted below.
		if (pldbManager.removeGhostLinks(con.getConnection(), barcode, devCap)) {
			log.debug("L44696 : {} Removed ghostlinks.", barcode);
		}

		final MultiLink multilink = pldbManager.getMultiLink(con.getConnection(), barcode, subcellService);
		if (multilink != null && !multilink.getBarcode().equals(barcode)) {
			return new LinkResultData(ResultCode.ERROR_DUPLICATE_PLID);
		}

		// Model order: the requested one; else the multi-item model already linked, so a new item
		// joins the same layout; else the product's default model.
		ConfigId modelId = linkData.getModelId();

		// Automatically set model if not provided
		if (modelId == null && multilink != null && multilink.numberOfLinks() > 0) {
			final ConfigId modelIdTemp = multilink.getModelId();
			final ESLModel model = configService.getModel(modelIdTemp);
			if (model != null && model.isMultiItem()) modelId = modelIdTemp;
		}

		final ESLProduct product = configService.getProduct(barcode);

		if (modelId == null) {
			final ESLModel model = product.getDefaultModel();
			if (model == null) {
				log.error("E44148 : No model supplied and product : " + product.getId()
						+ " does not have a default model");
				return new LinkResultData(ResultCode.ERROR_INVALID_MODEL);
			}
			modelId = model.getId();
		} else if (!product.isModelSupported(modelId)) {
			log.trace("T43999 : Model not supported/does not exist: " + modelId);
			return new LinkResultData(ResultCode.ERROR_INVALID_MODEL);
		}

		Integer linkOrder = linkData.getLinkParameters().getLinkOrder();
		final ESLModel model = configService.getModel(modelId);
		// Posters skip position validation.
		if (product.getDisplayType() != EslDisplayType.POSTER) {
			if (model.isMultiItemSupported() && linkOrder != null) {
				final ESLView onlyView = model.getPriceView(configService.getDefaultIPF(), false);
				if (!onlyView.getLinkPosistions().contains(linkOrder)) {
					log.debug("D65482 : Invalid link order provided. Does not exist in model.");
					return new LinkResultData(ResultCode.ERROR_INVALID_LINK_POSITION_PROVIDED);
				}
			} else if (!model.isMultiItemSupported() && linkOrder != null && linkOrder != 0) {
				log.debug(
						"D65453 : Linkorder other than null or 0 specified for non multi item link request.");
				return new LinkResultData(
						ResultCode.ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM);
			}
		}

		// By checking the linkData condition, we will populate the
		// allowMovingPL variable with the systemparameter if that is not
		// explicitly set.
		final Boolean allowMovingPL = Boolean.TRUE.equals(linkData.getAllowMovingPL()
				.orElseGet(defaultValueForAllowMovingPl(product.getDisplayType())));

		 // Only Boolean.TRUE counts as allowed, so an unset option with a null system default, as
		 // for a POSTER display, counts as false.
		 ResultCode sucessCode = ResultCode.SUCCESS;
		Link removeLink = null;

		final Map<Integer, ValidItemId> linkOrder4LinkRequest = new HashMap<>();
		final ValidItemId itemId = linkData.getItemId();

		// If this PL is already linked.
		if (multilink != null) {
			// Switching models is refused when either model is multi-item, except on posters.
			final ESLModel previousModel = configService.getModel(multilink.getModelId());
			if ((previousModel.isMultiItem() || model.isMultiItem())
					&& !previousModel.equals(model)
					&& product.getDisplayType() != EslDisplayType.POSTER) {
				return new LinkResultData(ResultCode.ERROR_MODEL_CHANGE_NOT_ALLOWED);
			}
			// The result map starts with all current positions, so the returned map describes the
			// whole label after the link.
			linkOrder4LinkRequest.putAll(multilink.getLinkOrder());
			if (model.isMultiItem()) {

				// Position on a multi-item model: an explicit position is used as given. Without
				// one, an auto-split model (both splits -1) takes one more than the highest linked
				// position, so {0, 1, 3} gives 4, and a fixed model takes a free position of its
				// default price view.
				log.debug("L65459 : {} Linking using a multi-item model: {}", barcode, model.getId());

				// An explicit position that is already linked needs moving to be allowed. The old
				// link there is removed before the new one is written, and a different master item
				// is reported as a relink.
				if (linkOrder != null) {
					if (multilink.getLinkOrder().keySet().contains(linkOrder)) {
						if (!allowMovingPL) {
							log.debug(
									"D65441 : {} Trying to relink multi link label with item {}. The position is linked and allowmovingpl is false.",
									barcode, itemId);
							return new LinkResultData(
									ResultCode.ERROR_MULTI_ITEM_POSITION_ALREADY_LINKED);
						}

						if (!itemId.getMasterId().equalsIgnoreCase(multilink
								.getLinkOrder().get(linkOrder).getMasterId())) {
							log.debug(
									"D65452 : {} ESL posisiton is going to be relinked to another.",
									barcode);
							sucessCode = ResultCode.SUCCESS_LABEL_POSITION_RELINKED_TO_NEW_ITEM;
						}
						removeLink = new Link(barcode, multilink.getLinkOrder().get(linkOrder),
								modelId, linkOrder, true);
					}
				} else if (model.getVerticalSplits() == -1 && model.getHorizontalSplits() == -1) {
					// If the model is to be set to auto
					linkOrder = Collections.max(multilink.getLinkOrder().keySet()) + 1;
				} else {
					// For a fixed model, view positions {0, 1, 2, 3} with {0, 1, 3} linked leave
					// 2; when the number of links equals the number of positions, the label is
					// full and the link is refused.
					final ESLView onlyView = model.getPriceView(configService.getDefaultIPF(), false);
					final Set<Integer> linkPosistions = onlyView.getLinkPosistions();

					if (linkPosistions.size() == multilink.numberOfLinks()) {
						log.debug(
								"D65442 : {} Trying to relink multi link label with item {}. The ESL is full and no link order is provided.",
								barcode, itemId);
						return new LinkResultData(
								ResultCode.ERROR_MULTI_ITEM_LINK_ESL_FULL_NO_LINK_POSITION_PROVIDED);
					}
					linkPosistions.removeAll(multilink.getLinkOrder().keySet());
					linkOrder = linkPosistions.iterator().next();

				}

			} else {

				// A single-item model only has position 0, so an existing link there is replaced.
				if (linkOrder != null) {
					if (linkOrder != 0) {
						log.debug(
								"D65489 : {} Linkorder other than null or 0 specified for non multi item link request.",
								barcode);
						return new LinkResultData(ResultCode.ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM);
					}

				} else {
					linkOrder = 0;
				}

				if (!allowMovingPL) {
					log.trace("T43996 : Trying to relink label: " + barcode + " with item " + itemId
							+ ". Already linked to item: " + multilink.getLinkOrder().values().iterator().next());
					return new LinkResultData(ResultCode.ERROR_LABEL_ALREADY_LINKED);
				}

				if (!itemId.getMasterId().equalsIgnoreCase(
						multilink.getLinkOrder().values().iterator().next().getMasterId())) {
					log.debug("D42302 : {} PL is going to linked with the another item ", barcode);
					sucessCode = ResultCode.SUCCESS_LABEL_RELINKED_TO_NEW_ITEM;
				}
				removeLink = new Link(barcode, multilink.getLinkOrder().get(linkOrder), modelId, 0,
						true);
			}
		} else {
			// A first link without a position takes the first position of a fixed multi-item
			// model's price view, otherwise 0.
			if (linkOrder == null) {
				if (model.isMultiItemSupported()
						&& model.getHorizontalSplits() != -1 && model.getVerticalSplits() != -1) {
					final ESLView onlyView = model.getPriceView(configService.getDefaultIPF(), false);
					final Set<Integer> linkPositions = onlyView.getLinkPosistions();
					linkOrder = linkPositions.iterator().next();
				} else {
					linkOrder = 0;
				}
			}
		}
		// The new item is put at its position, replacing any item already there in the map.
		linkOrder4LinkRequest.put(linkOrder, itemId);

		final EslDriverType driverType = devCap.getDriverType(barcode);

		final String subcellId = linkData.getSubcellId();
		Subcell subcell;
		// An unknown subcell id falls back to the backoffice subcell and reports
		// SUCCESS_SUBCELL_SWITCHED_TO_DEFAULT; with no id the backoffice subcell is used as well.
		if (subcellId != null && !subcellId.isEmpty()) {
			try {
				subcell = subcellService.getSubcell(subcellId);
			} catch (final NoSubcellFoundException e) {
				subcell = subcellService.getBackOfficeSubcell();
				sucessCode = ResultCode.SUCCESS_SUBCELL_SWITCHED_TO_DEFAULT;
			}
		} else {
			subcell = subcellService.getBackOfficeSubcell();
			sucessCode = ResultCode.SUCCESS;
		}

		// Without any backoffice subcell the link fails before the old link is removed or the new
		// one created.
		if (subcell == null) {
			log.trace("T43997 : No Subcell is found in the system for linking PL: " + barcode);
			return new LinkResultData(ResultCode.ERROR_NO_SUBCELLS);
		}

		// Register count from device capabilities, used for D1 labels; DM labels take the page
		// count from the configured type instead.
		int noOfRegister = devCap.getDeviceCapabilities(barcode.getPLTypeId()).getDriverType()
				.getNoOfPages();

		// ERROR_NO_LINK and ERROR_NO_SUCH_ITEM on removal are tolerated; any other failure aborts,
		// leaving the rollback to the caller. After a removal the label's status history state is
		// cleaned.
		if (removeLink != null) {
			ResultCode result = pldbManager.removeLink(con.getConnection(), removeLink, subcellService);
			if (result == ResultCode.ERROR_NO_LINK) {
				log.debug("D44107 : The link disappeared.");
			} else if (result == ResultCode.ERROR_NO_SUCH_ITEM) {
				log.warn(
						"W44106 : There appear to be no corresponding item to that link. Was consistency" +
								" error, old link removed, problem fixed");
			} else if (!result.isSuccess())
				return new LinkResultData(result);

			pldbManager.cleanESLStatusHistoryState(barcode, new QueryExecutor(con.getConnection()));
		}

		// Visibility comes from the request's link parameters.
		final Link latestLink = new Link(barcode, itemId, modelId, linkOrder,
				linkData.getLinkParameters().isVisible());

		List<PropertyValue> eslProperties = linkData.getEslProperties();
		pldbManager.createLink(con.getConnection(), latestLink, eslProperties);

		// Posters move all their links to the new model.
		if (product.getDisplayType() == EslDisplayType.POSTER)
			pldbManager.updateModelOnAllLinks(con, latestLink.getModelId(), latestLink.getBarcode().getPLId());

		// A first link inserts the label row and, by driver feature, the DM or D1 register rows;
		// an existing label only has its row updated.
		if (createFirstLink) {
			log.debug("L67435 : {} First link, creating entry in PRICERLABEL table.", barcode);
			pldbManager.insertPricerLabelInfo(con, barcode, (byte) 1, subcell, eslProperties);

			if (driverType.hasFeature(EslFeature.DM, barcode)) {
				final ESLType type = configService.getType(barcode.getPLTypeId());
				dmpldbManager.insertPLRegisterAndInfoXXX(con.getConnection(), barcode,
						type.getDriverType().getNoOfPages());
			} else if (driverType.hasFeature(EslFeature.D1, barcode)) {
				d1pldbManager.insertPLRegisterAndInfo(con.getConnection(), barcode, noOfRegister);
			} else if (driverType.hasFeature(EslFeature.POSTER, barcode))
				log.trace("L67399 : {} No need to create poster in db", barcode);
			else
				log.error(
						"E44000 : Internal error. Trying to link label type that is not handled: "
								+ driverType.getName());
		} else {
			log.debug("L67436 : {} Existing link, updating entry in PRICERLABEL table.", barcode);
			pldbManager.updatePLInfo(con, subcell, barcode, eslProperties);

			// Setting this to -1 signals that a keycode frame is needed first.
			if(driverType.hasFeature(EslFeature.SEPARATE_KEYCODE_FRAMES, barcode))
				if(pl != null){
					pl.updateKeyCodeStatus(con.getConnection(), (byte) -1);
				} else {
					pricerLabelDao.saveKeyCodeStatusLegacy(con.getConnection(), barcode, (byte) -1);
				}
		}

		return new LinkResultData(sucessCode, modelId, subcell, linkOrder4LinkRequest);
	}

	/**
	 * Supplies the system default for moving a linked label: separate parameters for DM and
	 * SEGMENT displays, and null for any other type. It is evaluated only when the request did not
	 * set the option.
	 */
	private java.util.function.Supplier<Boolean> defaultValueForAllowMovingPl(final EslDisplayType displayType) {
		return () -> {
			switch (displayType) {
				case DM:
					return systemParameter.getBoolean(SystemParameters.ALLOW_MOVING_PL_DM);
				case SEGMENT:
					return systemParameter.getBoolean(SystemParameters.ALLOW_MOVING_PL_SEGMENT);
				default:
					return null;
			}
		};
	}

	/**
	 * Moves loaded labels whose home subcell is removed onto the replacement; labels not in the
	 * catalog are not touched here. Iterating a synchronized map needs the map's own monitor,
	 * hence the synchronized block.
	 */
	@Override
	public void removeSubcell(final String remove, final Subcell replaceWith) {
		synchronized (catalog) {
			for (final PricerLabel pl : catalog.values()) {
				if (pl.getHomeSubcellId().equals(remove)) {
					pl.updateHomeSubcell(replaceWith);
				}
			}
		}
	}

	/**
	 * True when any loaded label is running a request other than ROAMING or has requests queued;
	 * the catalog's monitor is held for the whole stream.
	 */
	@Override
	public boolean doesNonRoamActivityExist() {
		synchronized (catalog) {
			return catalog.values().stream().anyMatch(pl -> (pl.getCurrentlyExecutingPLRequest() != null
					&& !pl.getCurrentlyExecutingPLRequest().isOfType(PLRequestType.ROAMING)) || pl.hasRequestForExecution());
		}
	}

	/**
	 * Resolves the subcell to send an unlink through, giving ERROR_NO_SUBCELLS when none exists.
	 * If a caller-given id was replaced, for example "A" requested but "B" resolved, the code is
	 * SUCCESS_SUBCELL_SWITCHED_TO_DEFAULT. The comparison ignores case, so "a" against "A" stays
	 * SUCCESS.
	 */
	private SubcellInfo getTransmissionSubcell(final ValidESLBarcode barcode, final String subcellId,
											   final boolean callThroughPFI) {
		String transSubcell;
		Subcell subcell;
		try {
			transSubcell = getSubcellForUnlink(subcellId, callThroughPFI, barcode);
			subcell = subcellService.getSubcell(transSubcell);
		} catch (final NoSubcellFoundException e) {
			return new SubcellInfo(ResultCode.ERROR_NO_SUBCELLS, null);
		}
		if (subcellId != null && !subcellId.equalsIgnoreCase(transSubcell))
			return new SubcellInfo(ResultCode.SUCCESS_SUBCELL_SWITCHED_TO_DEFAULT, subcell);
		return new SubcellInfo(ResultCode.SUCCESS, subcell);
	}

	/**
	 * Picks the first usable subcell id: the API id if that subcell exists; then the backoffice
	 * subcell for calls through PFI, or the label's home subcell from the database otherwise; then
	 * the backoffice subcell as a last resort. With no backoffice subcell at all it throws
	 * NoSubcellFoundException.
	 */
	private String getSubcellForUnlink(final String apiSubcell, final boolean callThroughPFI, final ValidESLBarcode barcode)
			throws NoSubcellFoundException {

		// First we use the one provided in the link command from the api.
		if (subcellSupplied(apiSubcell) && subcellService.doesSubcellExist(apiSubcell))
			return apiSubcell;

		String tmp = null;
		// If the call is done through PFI, the backOffice subcell is used.
		if (callThroughPFI) {
			Subcell backOfficeSubcell = subcellService.getBackOfficeSubcell();
			if (subcellSupplied(backOfficeSubcell)) {
				tmp = backOfficeSubcell.getSubcellId();
			}
		} else {
			// The home subcell read from the database may be null or empty, and either falls
			// through below.
			tmp = pldbManager.getHomeSubcell(barcode);
		}
		// If a homesubcell or backOfficeSubcell already is defined, we use that.
		if (subcellSupplied(tmp)) return tmp;

		// As a failsafe, we send it to backoffice if the apiSubcell is not provided, and the
		// homesubcell is faulty or null.

		final Subcell backoffice = subcellService.getBackOfficeSubcell();
		if (!subcellSupplied(backoffice))
			throw new NoSubcellFoundException("Subcells not configured, no backoffice subcell.");

		return backoffice.getSubcellId();
	}

	/**
	 * Logs all counters at debug level; the values are passed as suppliers, so nothing is read
	 * unless debug is on.
	 */
	private static void logStates(final ValidESLBarcode barcode, final AtomicLong[] states,
								  final AtomicLong[] batt, final AtomicLong numIrKeys) {

		log.debug(
				"L67472 : {} State content change, esl: [OK|WFU|R|F]-[{}|{}|{}|{}], battery: [OK|LOW|U]-[{}|{}|{}], irKeys: [{}]",
				() -> barcode, () -> states[ESLState.OK.getId()],
				() -> states[ESLState.WAITING_FOR_UPDATE.getId()],
				() -> states[ESLState.ROAMING.getId()], () -> states[ESLState.FAILED.getId()],
				() -> batt[ESLBatteryState.OK.getId()], () -> batt[ESLBatteryState.LOW.getId()],
				() -> batt[ESLBatteryState.UNKNOWN.getId()], () -> numIrKeys);
	}

	/**
	 * Outcome of getting a label: the label, absent on failure; whether it was already cached; the
	 * result code; and the counter deltas that came from loading.
	 */
	@Data
	private class ESLLoadInfo {
		private final PricerLabel pl;
		private final boolean wasAlreadyLoaded;
		private final ResultCode linkResult;
		private final Map<ESLState, Long> stateChange;
		private final long battStateAdjust;
		private final long irKeyStateAdjust;

		protected Optional<PricerLabel> getPl() {
			return Optional.ofNullable(pl);
		}
	}

	/**
	 * Outcome of performPreProcessRequestTask; its deltas are meant for adjustStates once the
	 * transaction has committed.
	 */
	@Data
	private class PreProcessResultInfo {
		private final ResultCode code;
		private final boolean existsInDBAfterCall;
		private final Map<ESLState, Long> stateChange;
		private final long battStateAdjust;
		private final long irKeyStateAdjust;

		public boolean isSuccess() {
			return code.isSuccess();
		}
	}

	/**
	 * A change in the number of labels in one battery state; a negative delta lowers the count.
	 */
	@Data
	public static class BatteryStatusChange {
		private final ESLBatteryState state;
		private final long delta;
	}

	/**
	 * Applies each delta to its battery counter and publishes the new total; LOW at 5 with a delta
	 * of -1 becomes 4.
	 */
	@Override
	public void changeBatteryStateStatus(List<BatteryStatusChange> deltas) {
		deltas.forEach(d -> {
			final Long val = batStates[d.getState().getId()].addAndGet(d.getDelta());
			serverStatusService.setValue(ServerStatusSubsystem.PL, d.getState().getKey(), val);
		});
	}

	/**
	 * Adds the loaded labels and the lock state to diagnostics; a runtime error is reported as its
	 * full stack trace in place of the data.
	 */
	@Override
	public void addDiagnosticsInfo(DiagnosticsInfo info) {
		try {
			DiagnosticsInfoPLLifeCycleService result = new DiagnosticsInfoPLLifeCycleService();

			List<DiagnosticsInfoPricerLabel> list = new ArrayList<>();
			backingCatalog.values().forEach(pl -> list.add(pl.generateDiagnosticsInfo()));

			result.setLoadedPricerLabels(list);
			result.setLockService(barcodeLock.generateDiagnosticsInfo());

			info.setLifeCycleService(result);
		} catch (RuntimeException ex) {
			info.setLifeCycleService(new DiagnosticsInfoPLLifeCycleService(ExceptionUtils.getFullStackTrace(ex)));
		}

	}

	/**
	 * True only when the label is not in the catalog and the database holds no link for it; the
	 * barcode lock is held during both checks.
	 */
	@Override
	public boolean isUnloadedAndUnlinked(ValidESLBarcode barcode) {
		try {
			barcodeLock.lock(barcode);

			if (catalog.containsKey(barcode.getPLId()))
				return false;

			return pldbManager.getMultiLink(barcode, subcellService) == null;
		} finally {
			barcodeLock.unlock(barcode);
		}
	}

	/**
	 * Gives other components the same lock instance this service uses for each barcode.
	 */
	@Override
	public BarcodeLock getBarcodeLock() {
		return barcodeLock;
	}
}
