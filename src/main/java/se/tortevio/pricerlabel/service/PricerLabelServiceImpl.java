/*
 * Serves as the entry point for electronic shelf label operations such as link, unlink, forced
 * updates, LED flashing, checksum checks and label or link lookups. Most calls check the barcode
 * and device type first. Each then either hands off to the action controller or the DB manager
 * singletons, or builds a PLRequest and adds it to the shared request queue, which finishes the
 * work later and reports through lifecycle callbacks. Link and unlink calls that take a timeout
 * wait on a semaphore given to LinkCallbacks. If the result is still pending when the wait ends,
 * the callbacks are stored under a new numeric id that getLinkStatus can poll; each new entry also
 * prunes entries older than fifteen minutes. The API-level methods turn outside types into the
 * valid internal types and turn failures into LinkError or result codes.
 */
package se.tortevio.pricerlabel.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;
import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumResult.Result;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ESLRoamInfo;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.ImageUtils;
import se.tortevio.basesupport.util.ImageUtilsImpl.ImageParseException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.infrastructure.basestation.BSDBManager;
import se.tortevio.item.ItemProxyImpl;
import se.tortevio.jpa.entity.EslDirtyFlag;
import se.tortevio.jpa.entity.EslTransmissionInfoEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.jpa.repositories.EslDirtyFlagRepository;
import se.tortevio.jpa.repositories.PricerLabelPropertyRepository;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.poster.PosterTimestampCache;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.FlashLedStatsJob.LedMode;
import se.tortevio.pricerlabel.LinkCallback;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLActionController;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLDBManager.LinkInfo;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.pricerlabel.PLGeneratorQueue;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.irKey.IRKeyPLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.pricerlabel.request.PLRequestTypeDataVerifyLed;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceInternal;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;
import se.tortevio.pricerlabel.service.validation.ValidationResult;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.r3_3.remote.RemoteIRKey;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

/**
 * Registered as a Spring service bean. The status-id counter, the time-ordered id map and the
 * callbacks map are the only mutable state shared between requests, and both maps are read and
 * changed only under the write lock of callbackLock.
 */
@Service("PricerLabelService")
public class PricerLabelServiceImpl implements PricerLabelServiceInternal {

	private static final Logger log = LogManager.getLogger(PricerLabelServiceImpl.class);

	/**
	 * Most bulk and refresh operations are passed straight to this controller; it is protected, so
	 * subclasses can reach it.
	 */
	protected PLActionController plActionController;

	private PrinterConfigurationServiceInternal printConfigService;
	private SubcellServiceInternal subcellService;
	private DeviceCapabilityReaderInternal deviceCapabilityReader;
	private DateTimeService dateTimeService;
	private PLGeneratorQueue plGeneratorQueue;
	private PricerLabelImageServiceInternal pricerLabelImageService;
	private ChecksumService checksumService;
	private ImageUtils imageUtils;
	private BSDBManager bsdbManager;
	private ESLConfigurationServiceInternal configService;
	private ItemServiceInternal itemService;
	private PfiConfigurationService pfiConfigurationService;
	private ItemPropertyServiceInternal itemPropertyService;
	/**
	 * Final and assigned once by the injecting constructor; the no-argument constructor sets it to
	 * null.
	 */
	private final PricerLabelValidationServiceInternal validationService;
	private PricerLabelPropertyRepository pricerLabelPropertyRepository;
	private final SystemParameterInternal systemParameter;
	
	private final EslDirtyFlagRepository dirtyESLRepository;
	
	/**
	 * Source of the ids handed back for link or unlink results that are still pending.
	 * incrementAndGet makes the first id 1, so it never clashes with the -1 that LinkStatus
	 * carries when there is nothing to poll.
	 */
	private final AtomicLong linkStatusId = new AtomicLong(0);
	/**
	 * Maps registration time to status id. Because the map is sorted by date, headMap can pick out
	 * every entry older than the expiry point in one call.
	 */
	private final TreeMap<Date, Long> statusIds = new TreeMap<Date, Long>();
	/**
	 * Maps a status id to the callbacks whose result code getLinkStatus reports; an entry leaves
	 * when its result is read or when it expires.
	 */
	private final Map<Long, LinkCallbacks> callbacksMap = new HashMap<Long, LinkCallbacks>();
	/**
	 * Guards statusIds and callbacksMap together, since neither collection is thread-safe and both
	 * must change as a pair.
	 */
	private final ReadWriteLock callbackLock = new ReentrantReadWriteLock();

	/**
	 * Looks the bean up through the application context holder, so static callers get the
	 * container-managed instance and not a new object.
	 */
	public static PricerLabelServiceInternal getSingleton() {
		return PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class);
	}

	/**
	 * Spring constructor injection; each collaborator is only stored here and used later.
	 */
	@Autowired
	public PricerLabelServiceImpl(PLActionController plActionController,
			PrinterConfigurationServiceInternal printConfigService,
			SubcellServiceInternal subcellService,
			DeviceCapabilityReaderInternal deviceCapabilityReader,
			DateTimeService dateTimeService,
			PLGeneratorQueue plGeneratorQueue,
			PricerLabelImageServiceInternal pricerLabelImageService,
			ChecksumService checksumService,
			ImageUtils imageUtils,
			BSDBManager bsdbManager,
			ESLConfigurationServiceInternal configService,
			ItemServiceInternal itemService,
			PfiConfigurationService pfiConfigurationService,
			ItemPropertyServiceInternal itemPropertyService,
			PricerLabelValidationServiceInternal validationService,
			PricerLabelPropertyRepository pricerLabelPropertyRepository,
			SystemParameterInternal systemParameter,
			EslDirtyFlagRepository dirtyESLRepository) {
		
		this.plActionController = plActionController;
		this.printConfigService = printConfigService;
		this.subcellService = subcellService;
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.dateTimeService = dateTimeService;
		this.plGeneratorQueue = plGeneratorQueue;
		this.pricerLabelImageService = pricerLabelImageService;
		this.checksumService = checksumService;
		this.imageUtils = imageUtils;
		this.bsdbManager = bsdbManager;
		this.configService = configService;
		this.itemService = itemService;
		this.pfiConfigurationService = pfiConfigurationService;
		this.itemPropertyService = itemPropertyService;
		this.validationService = validationService;
		this.pricerLabelPropertyRepository = pricerLabelPropertyRepository;
		this.systemParameter = systemParameter;
		this.dirtyESLRepository = dirtyESLRepository;
	}

	@Override
	public void snoozePLs(long time) {
		plActionController.snoozePLs(time);
	}

	@Override
	public void refreshAllLabels(boolean isInteractive) {
		this.plActionController.refreshPL(isInteractive);
	}

	@Override
	public void updatePriceDisplayProbCount() {
		// Uses the DB manager singleton directly rather than an injected dependency.
		PLDBManager.getSingletonX().updatePriceDisplayCount();
	}

	/**
	 * Creates the item if needed, queues a link, then waits up to timeout ms for its result.
	 * Example: with timeout 3000, if the callbacks finish with SUCCESS after one second,
	 * LinkStatus(SUCCESS, -1) comes back at once; if they are still pending after three seconds, a
	 * fresh id such as 7 is stored and LinkStatus(PENDING, 7) is returned for polling.
	 */
	protected LinkStatus linkPL(ValidItemId itemId,
			ValidESLBarcode barcode,
			ConfigId modelId,
			String homeSubcellId,
			boolean itemMustExist,
			Boolean allowMovingPL,
			LinkParameters linkParameters,
			List<PropertyValue> eslProperties,
			Integer timeout,
            boolean isInteractive) {
		// Checked before queuing, so a missing item is caught here and never reaches the queue.
		boolean itemExists = itemService.itemExists(itemId);
		if (itemMustExist && !itemExists) {
			return new LinkStatus(ResultCode.ERROR_ITEM_DOES_NOT_EXIST, -1);
		} else if (!itemMustExist && !itemExists) {
			// Item creation is allowed, so the item is created with no properties before linking.
			try {
				itemService.createNewItem(new ItemUpdateRequest(itemId, new HashMap<>()), new ArrayList<>());
			} catch (ItemException | ItemSicException | ItemItemIdExistsAsSicException | ItemSicIdExistsAsItemException ex) {
				log.warn("W18351 : Attempt to create an item even though the item id exists as a SIC, item id: {}", itemId.getMasterId());
				return new LinkStatus(ResultCode.ERROR_NO_SUCH_ITEM, -1);
			} catch (ItemNameException e) {
				log.debug("L44264 : Invalid character in item id: {}", itemId.getMasterId());
				return new LinkStatus(ResultCode.ERROR_SYNTAX_ERROR, -1);
			}
		}
		// Starts with zero permits, so tryAcquire below blocks until a permit is released through
		// the callbacks or the timeout passes.
		Semaphore semaphore = new Semaphore(0);
		LinkCallbacks callbacks = new LinkCallbacks(barcode, semaphore);
		// The queuing overload returns PENDING once the request is queued, so only a non-pending
		// code here means an early failure.
		ResultCode resultCode = linkPL(barcode, itemId, modelId, homeSubcellId, allowMovingPL, linkParameters, eslProperties, callbacks, isInteractive);
		if (resultCode != ResultCode.PENDING) {
			return new LinkStatus(resultCode, -1);
		}

		// A null or non-positive timeout skips the wait, so the caller normally gets a pollable id
		// right away.
		if (timeout != null && timeout > 0) {
			try {
				semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up still see the interruption;
				// the result check below still runs.
				Thread.currentThread().interrupt();
			}
		}
		// A final code already set by the callbacks is returned directly, with -1 because nothing
		// is left to poll.
		if (callbacks.getResultCode() != null && callbacks.getResultCode() != ResultCode.PENDING) {
			return new LinkStatus(callbacks.getResultCode(), -1);
		} else {
			// Ids only increase and are never reused, so an expired id cannot be mistaken for a
			// newer request.
			long id = linkStatusId.incrementAndGet();
			addCallbacksToMap(callbacks, id);
			return new LinkStatus(resultCode, id);
		}
	}

	/**
	 * Stores the callbacks under the id, then drops every entry registered more than 900_000 ms
	 * (15 minutes) before now. Example: at 10:20:00 the cut-off is 10:05:00, and headMap returns
	 * only the entries strictly earlier than that.
	 */
	private void addCallbacksToMap(LinkCallbacks callbacks, long id) {
		Lock writeLock = callbackLock.writeLock();
		writeLock.lock();
		try {
			// The same clock service feeds both the key and the expiry check, so the comparison
			// stays consistent.
			statusIds.put(dateTimeService.getCurrentDate(), id);
			callbacksMap.put(id, callbacks);
			Date expiry = new Date(dateTimeService.getCurrentTimeMillis() - 900_000);
			// headMap is a live view of statusIds, so the expired dates are gathered first and
			// removed afterwards; removing them while iterating the view would throw
			// ConcurrentModificationException.
			Map<Date, Long> expired = statusIds.headMap(expiry);
			List<Date> expirationList = new ArrayList<Date>(expired.size());
			expired.forEach((time, expiredId) -> {
				callbacksMap.remove(expiredId);
				expirationList.add(time);
			});
			expirationList.forEach(statusIds::remove);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns null for an unknown or expired id. It returns PENDING while the callbacks have no
	 * result code yet. A final code is returned only once: the entry is then removed, and a later
	 * poll for the same id gets null.
	 */
	@Override
	public ResultCode getLinkStatus(long id) {
		// Finished entries are removed here, so the maps are modified under the write lock
		Lock lock = callbackLock.writeLock();
		lock.lock();
		try {
			LinkCallbacks callbacks = callbacksMap.get(id);
			if (callbacks == null) {
				return null;
			}
			ResultCode resultCode = callbacks.getResultCode();
			if (resultCode != null) {
				// Removing through values() takes out one matching entry per call, so the loop
				// runs until no date still points at this id.
				callbacksMap.remove(id);
				while (statusIds.values().remove(id));
			}
			return resultCode == null ? ResultCode.PENDING : resultCode;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the stored image for the given register as PNG bytes, or null when none is stored;
	 * an unsupported device type is rejected before any image lookup.
	 */
	@Override
	public byte[] readLatestOkImage(String barcode, int register) throws IOException, InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode valid = new ValidESLBarcode(barcode);
		if (!validationService.validateDeviceType(valid)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
		}
		BufferedImage image = pricerLabelImageService.readLatestOKImage(valid, register);
		if (image == null) {
			return null;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Encodes into an in-memory stream, so the IOException in the signature can only come from
		// the image writer.
		ImageIO.write(image, "png", os);
		return os.toByteArray();
	}

	/**
	 * Builds a map from each link position to that link's properties. Each raw property key
	 * becomes a PropertyId paired with its stored value, and the device type must pass validation
	 * first.
	 */
	@Override
	public Map<Integer, Collection<PropertyValue>> getLinkProperties(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException {
		Map<Integer, Collection<PropertyValue>> result = new HashMap<Integer, Collection<PropertyValue>>();
		ValidESLBarcode valid = new ValidESLBarcode(barcode);
		if (!validationService.validateDeviceType(valid)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
		}
		Map<Integer, LinkProperties> linkPropertiesMap = PLDBManager.getSingletonX().getLinkProperties(valid);
		linkPropertiesMap.forEach((linkOrder, linkProperties) -> {
			List<PropertyValue> propertyValues = linkProperties.getAllLinkProperties()
				.entrySet()
				.stream()
				.map(lp -> new PropertyValue(new PropertyId(lp.getKey()), lp.getValue()))
				.collect(Collectors.toList());
			result.put(linkOrder, propertyValues);
		});
		return result;
	}

	@Override
	public ResultCode updateLink(ValidESLBarcode barcode, ValidItemId validItemId, List<PropertyValue> linkProperties, PLLifeCycleCallbacks lifeCycleCallbacks, boolean interactive) {
		return plActionController.updateLink(barcode, validItemId, linkProperties, lifeCycleCallbacks, interactive);
	}

	/**
	 * Only queues the request and returns PENDING; the real outcome reaches lifecycleCallbacks
	 * when the queue processes the request. A null linkParameters is rejected with
	 * IllegalArgumentException before anything is queued.
	 */
	@Override
	public ResultCode linkPL(ValidESLBarcode barcode,
			ValidItemId itemId,
			ConfigId modelId,
			String subcellId,
			Boolean allowMovingPL,
			LinkParameters linkParameters,
			List<PropertyValue> eslProperties,
			PLLifeCycleCallbacks lifeCycleCallbacks,
            boolean isInteractive) {
		if (linkParameters == null) {
			log.warn("L67317 : Internal Error - LinkParams must be set.");
			throw new IllegalArgumentException("Internal Error - LinkParams must be set.");
		}
		// Interactive links get the Link priority and batch links get LinkBatch.
		TransmissionPriority priority = isInteractive ? TransmissionPriority.Link : TransmissionPriority.LinkBatch;
		// Labels with the poster feature always use PosterLink, overriding the interactive choice
		// above.
		if(validationService.validate(barcode, EslFeature.POSTER)) {
			priority = TransmissionPriority.PosterLink;
		}
		PLRequest plRequest = new PLRequest(PLRequestType.LINK, barcode, priority);
		plRequest.setCommandData(new PLRequestTypeDataLink(itemId, modelId, subcellId, allowMovingPL, linkParameters, eslProperties));
		plRequest.setLifeCycleCallbacks(lifeCycleCallbacks);
		PLRequestQueue.getInstance().add(plRequest);
		return ResultCode.PENDING;
	}

	/**
	 * Queues a LINK request for the key's barcode and waits up to 5 seconds on the callbacks'
	 * semaphore. The SUCCESS name is returned whether or not the wait ended with a permit.
	 */
	@Override
	public String insertIRKey(String plBarcode, String subcellId) throws InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode valid = new ValidESLBarcode(plBarcode);
		if (!validationService.validateDeviceType(valid)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
		}
		Semaphore semaphore = new Semaphore(0);
		PLRequest plRequest = new PLRequest(PLRequestType.LINK, valid, TransmissionPriority.Link);
		// No item, model, link parameters or properties are passed, and moving between subcells is
		// not allowed; only the subcell is given.
		plRequest.setCommandData(new PLRequestTypeDataLink(null, null, subcellId, false, null, null));
		plRequest.setLifeCycleCallbacks(new IrKeyCallbacks(semaphore));
		PLRequestQueue.getInstance().add(plRequest);
		try {
			semaphore.tryAcquire(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return ResultCode.SUCCESS.name();
	}

	/**
	 * Queues an unlink at Unlink priority and waits up to 5 seconds, returning the SUCCESS name
	 * whether the wait succeeded or timed out.
	 */
	@Override
	public String removeIRKey(String plBarcode, String subcellId) throws InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode validBarcode = new ValidESLBarcode(plBarcode);
		if (!validationService.validateDeviceType(validBarcode)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + validBarcode.getPLId());
		}
		Semaphore semaphore = new Semaphore(0);
		PLRequest plRequest = new PLRequest(PLRequestType.UNLINK_ABSTRACT, validBarcode, TransmissionPriority.Unlink);
		// Not a back-office unlink, and with no link position given.
		plRequest.setCommandData(new PLRequestTypeDataUnlink(subcellId, false, null));
		plRequest.setLifeCycleCallbacks(new IrKeyCallbacks(semaphore));
		PLRequestQueue.getInstance().add(plRequest);
		try {
			semaphore.tryAcquire(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return ResultCode.SUCCESS.name();
	}

	@Override
	public List<RemoteIRKey> getAllLinkedIRKeys() {
		return plActionController.getAllLinkedIRKeys();
	}

	@Override
	public void forceUpdateIRKey(ValidESLBarcode barcode, Subcell subcell, TransmissionPriority priority) {
		plActionController.forceUpdateIRKey(barcode, subcell, priority);
	}

	/**
	 * Unlinks and waits up to the given timeout (ms) for the result
	 */
	@Override
	public LinkStatus unlink(String barcode, String subcellId, ValidItemId itemId, Integer linkOrder, boolean forBackoffice, Integer timeout, boolean isInteractive) throws InvalidBarcodeException {
		// The callbacks start without a barcode; doUnlink sets it once the barcode to unlink is
		// known.
		Semaphore semaphore = new Semaphore(0);
		LinkCallbacks callbacks = new LinkCallbacks(null, semaphore);
		// Errors found before queuing, and the SUCCESS that item-based unlinks return, come back
		// as non-pending codes. Those return at once with -1, so only a barcode unlink can produce
		// a pollable id.
		ResultCode resultCode = unlink(barcode, subcellId, itemId, linkOrder, forBackoffice, callbacks, isInteractive);
		if (resultCode != ResultCode.PENDING) {
			return new LinkStatus(resultCode, -1);
		}
		if (timeout != null && timeout > 0) {
			try {
				semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Same result handling as the timed linkPL: a final code from the callbacks is returned
		// with -1, and otherwise a new id is registered for polling.
		if (callbacks.getResultCode() != null && callbacks.getResultCode() != ResultCode.PENDING) {
			return new LinkStatus(callbacks.getResultCode(), -1);
		} else {
			long id = linkStatusId.incrementAndGet();
			addCallbacksToMap(callbacks, id);
			return new LinkStatus(resultCode, id);
		}
	}

	/**
	 * Unlink method with given itemId and/or barcode
	 */
	@Override
	public ResultCode unlink(String barcode, String subcellId, ValidItemId itemId, Integer linkOrder, boolean forBackoffice, PLLifeCycleCallbacks callbacks, boolean isInteractive) throws InvalidBarcodeException {

		// An empty barcode string counts as no barcode.
		if (barcode != null && barcode.equals("")) {
			barcode = null;
		}
		// An item id whose master id is "*" or empty counts as no item id, so the call falls back
		// to the barcode or fails below.
		if (itemId != null && itemId.getMasterId() != null && (itemId.getMasterId().equals("*") || itemId.getMasterId().isEmpty())) {
			itemId = null;
		}
		// With nothing to unlink, the callbacks still get ERROR_INVALID_BARCODE, so anyone waiting
		// on them is released.
		if (itemId == null && barcode == null) {
			callAllCallbacks(callbacks, ResultCode.ERROR_INVALID_BARCODE);
			return ResultCode.ERROR_INVALID_BARCODE;
		} else if (itemId != null && barcode != null) {
			// When both are given, the item id is dropped and the barcode is used.
			log.warn("L65444 : Invalid state, both itemid and barcode != null, should never happen. Defaulting to barcode unlink. itemid: {} barcode: {}", itemId, barcode);
			itemId = null;
		}
		// Unlinks the item from every label and position that holds it.
		if (itemId != null) {
			// A position cannot be combined with an item id, because the item may sit at different
			// positions on different labels.
			if (linkOrder != null) {
				log.debug("D65484 : Linkorder specified when unlinking with item id: {}", itemId);
				callAllCallbacks(callbacks, ResultCode.ERROR_ITEMID_UNLINK_LINK_POSITION_SPECIFIED);
				return ResultCode.ERROR_ITEMID_UNLINK_LINK_POSITION_SPECIFIED;
			}
			Collection<MultiLink> links = PLDBManager.getSingletonX().getMultiLink(itemId, subcellService);
			// No label holds the item: the callbacks are told SUCCESS, but the caller gets
			// ERROR_ITEM_DOES_NOT_EXIST when the item itself is also missing.
			if (links.isEmpty()) {
				callAllCallbacks(callbacks, ResultCode.SUCCESS);
				if (!ItemProxyImpl.getSingleton().isItemPresent(itemId)) {
					return ResultCode.ERROR_ITEM_DOES_NOT_EXIST;
				}
				return ResultCode.SUCCESS;
			} else {
				// Effectively-final copy of the reassigned parameter, so the filter lambda can
				// capture it.
				ValidItemId filterItemId = itemId;
				for (MultiLink link : links) {
					// Keeps only the positions on this label that hold the item being unlinked.
					List<Entry<Integer, ValidItemId>> linkOrderEntries = link.getLinkOrder().entrySet()
						.stream()
						.filter(e -> e.getValue().equals(filterItemId))
						.collect(Collectors.toList());
					// A label with no matching position ends the whole call with SUCCESS, so
					// labels later in the collection are not processed.
					if (linkOrderEntries.isEmpty()) {
						callAllCallbacks(callbacks, ResultCode.SUCCESS);
						return ResultCode.SUCCESS;
					}
					for (Entry<Integer, ValidItemId> entry : linkOrderEntries) {
						// One unlink request is queued per matching position.
						doUnlink(link.getBarcode(), subcellId, entry.getKey(), forBackoffice, callbacks, isInteractive);
						// Only the first unlink request gets the callbacks
						callbacks = null;
					}
				}
			}
			// Item unlinks report SUCCESS once queued, not PENDING.
			return ResultCode.SUCCESS;
		}
		// The barcode string is checked here, so an invalid one raises InvalidBarcodeException to
		// the caller.
		return doUnlink(new ValidESLBarcode(barcode), subcellId, linkOrder, forBackoffice, callbacks, isInteractive);
	}

	/**
	 * Queues one unlink for a single label and returns PENDING; interactive calls get Unlink
	 * priority and the others UnlinkBatch.
	 */
	private ResultCode doUnlink(ValidESLBarcode barcode, String subcellId, Integer linkOrder, boolean forBackoffice,
			PLLifeCycleCallbacks callbacks, boolean isInteractive) {
		// Only LinkCallbacks are given the barcode; other callback types and null are passed
		// through unchanged.
		if (callbacks instanceof LinkCallbacks) {
			callbacks.setBarcode(barcode);
		}
		log.debug("L44570 : {} Unlink Request generated for ESL.", barcode);
		PLRequest plRequest = new PLRequest(PLRequestType.UNLINK_ABSTRACT, barcode, isInteractive ?
				TransmissionPriority.Unlink : TransmissionPriority.UnlinkBatch);
		plRequest.setCommandData(new PLRequestTypeDataUnlink(subcellId, forBackoffice, linkOrder));
		plRequest.setLifeCycleCallbacks(callbacks);
		PLRequestQueue.getInstance().add(plRequest);
		return ResultCode.PENDING;
	}

	@Override
	public void processResponse(PLFTResponse response) {
		// The response is only queued here; the generator queue processes it later.
		plGeneratorQueue.add(response);
	}

	@Override
	public void forcedUpdate(ValidESLBarcode barcode, TransmissionPriority priority) {
		plActionController.forcedUpdate(barcode, priority);
	}

	@Override
	@Transactional
	public int forcedUpdateDirtyLabels() {
		// Runs in one transaction. Example: with three flagged labels, three forced updates are
		// queued at Update priority, three flags are deleted, and 3 is returned.
		List<EslDirtyFlag> dirtyLabels = dirtyESLRepository.findAll();
		dirtyLabels.forEach((esl) -> {
			forcedUpdate(esl.getBarcode(), TransmissionPriority.Update);
			// Each flag is deleted right after its update is queued, so the label is not picked up
			// again on the next run.
			dirtyESLRepository.delete(esl.getBarcode().getBarcode());
		});
		return dirtyLabels.size();
	}

	@Override
	public void forceUpdate(Collection<ESLBarcode> barcodes) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException {
		// A null collection is rejected before anything is queued.
		if (barcodes == null) {
			log.error("L66046 : Barcodes must be specified");
			throw new IllegalArgumentException("Barcodes must be specified", new IllegalArgumentException());
		}
		// Barcodes are checked and queued one at a time, so a bad barcode later in the collection
		// throws after the earlier ones are already queued.
		for(ESLBarcode plBarcode: barcodes) {
			if(ESLBarcode.isNullOrEmpty(plBarcode)) {
				log.error("L66047 : Barcode must be specified");
				throw new IllegalArgumentException("Barcode must be specified", new IllegalArgumentException());
			}

			ValidESLBarcode valid = new ValidESLBarcode(plBarcode);
			if(!validationService.validateDeviceType(valid)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId(), new IllegalArgumentException());
			}
			forcedUpdate(valid, TransmissionPriority.Update);
		}
	}

	@Override
	@LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
	public FlashLedResult flashLedOn(ValidESLBarcode barcode, short time, boolean realTimeTransmission, boolean strongLed) {
		// Both checks run: the label must be linked and must support the flashing LED feature.
		ValidationData validations = new ValidationData(barcode, 
				EnumSet.of(ValidationOperations.LINK, ValidationOperations.FEATURES), 
				EnumSet.of(EslFeature.FLASHING_LED));
		ValidationResult validate = validationService.validate(validations);
		if(!validate.getFailedValidations().isEmpty()) {
			// Any failed check is turned into a FlashLedResult and nothing is queued.
			return flashLedError(validate);
		}

		//Create the request
		PLRequest plRequest = new PLRequest(
				PLRequestType.FLASH_LED, 
				barcode, realTimeTransmission ? TransmissionPriority.RealTime : TransmissionPriority.Update);
		// Model and subcell come from the link found during validation, so the request goes to the
		// label's linked subcell.
		plRequest.setModelId(validate.getLink().getModelId());
		plRequest.setSubcell(validate.getLink().getSubcell());
		PLRequestTypeDataLED commandData = new PLRequestTypeDataLED(time, strongLed, 
				FlashLedStatsJob.createOn(barcode, LedMode.getMode(strongLed), PLRequestTypeDataLED.getAdjustedTime(time)));
		plRequest.setCommandData(commandData);
		PLRequestQueue.getInstance().add(plRequest);
		// SUCCESS only means the request was queued, not that the LED is flashing.
		return FlashLedResult.SUCCESS;
	}
	
	// Maps the failed validations to a flash LED result
	public FlashLedResult flashLedError(ValidationResult validate){
		// LINK is checked before FEATURES, so a label that fails both is reported as not linked.
		if(validate.getFailedValidations().contains(ValidationOperations.LINK)) {
			return FlashLedResult.ERROR_NOT_LINKED;
		}
		if(validate.getFailedValidations().contains(ValidationOperations.FEATURES)) {
			return FlashLedResult.ERROR_FLASH_NOT_SUPPORTED_BY_ESL;
		}
		return FlashLedResult.UNKNOWN;
	}

	@Override
	@LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
	public FlashLedResult flashLedOff(ValidESLBarcode barcode, boolean realTimeTransmission) {
		ValidationData validations = new ValidationData(barcode, 
				EnumSet.of(ValidationOperations.LINK, ValidationOperations.FEATURES), 
				EnumSet.of(EslFeature.FLASHING_LED));
		ValidationResult validate = validationService.validate(validations);
		if(!validate.getFailedValidations().isEmpty()) {
			return flashLedError(validate);
		}
		
		//Create the request
		PLRequest plRequest = new PLRequest(
				PLRequestType.FLASH_LED, 
				barcode, realTimeTransmission ? TransmissionPriority.RealTime : TransmissionPriority.Update);
		plRequest.setModelId(validate.getLink().getModelId());
		plRequest.setSubcell(validate.getLink().getSubcell());
		plRequest.setCommandData(new PLRequestTypeDataLED((short) 0, false, FlashLedStatsJob.createOff(barcode)));
		PLRequestQueue.getInstance().add(plRequest);
		return FlashLedResult.SUCCESS;
	}

	@Override
	public void forceUpdateAll(TransmissionPriority priority) {
		plActionController.forcedUpdateAll(priority);
	}

	@Override
	public MultiLink getMultiLink(ValidESLBarcode barcode) {
		// Uses the subcell service so the DB manager can resolve subcells for the link.
		return PLDBManager.getSingletonX().getMultiLink(barcode, subcellService);
	}

	@Override
	public Collection<MultiLink> getMultiLink(ItemId itemId) {
		return PLDBManager.getSingletonX().getMultiLink(itemId, subcellService);
	}

	/**
	 * Resolution order: the host's printer mapping first; then, if no mapping, the back-office
	 * subcell when a barcode is given or the default host subcell when it is not; if the mapped
	 * subcell does not exist, the default host subcell. Example: mapping "sc2" with subcells "SC1"
	 * and "SC2" returns "sc2", spelled as in the mapping.
	 */
	@Override
	public String getSubcellForHost(String hostName, ValidESLBarcode barcode) {
		log.debug("D44062 : Fetching subcell for host for hostname: {}", hostName);
		String subcellName = null;

		try{
			subcellName = printConfigService.getHostNameSubcell(hostName);
			log.trace("T44063 : HostPrinterMapping specifies subcell: {}", subcellName);
		}catch(Exception e){
			log.error("E43369 : Exception in PLBoundary getSubcellForHost {}", e.getMessage());
		}

		if (subcellName == null) {
			if(barcode != null){
				subcellName = subcellService.getBackOfficeSubcell().getSubcellId();
			} else {
				subcellName = bsdbManager.getDefaultSubcellForHost();
			}
			log.trace("T44064 : Since HostPrinterMapping does not specify a subcell, using backoffice subcell: {}", subcellName);
			return subcellName;
		}
		for (Subcell subcell: subcellService.getAllSubcells()) {
			// The match ignores case, but the mapping's own spelling is what gets returned.
			if (subcell.getSubcellId().equalsIgnoreCase(subcellName)) {
				return subcellName;
			}
		}
		log.trace("T44065 : Subcell specified by HostPrinterMapping does not exist, using backoffice subcell: {}", subcellName);
		return bsdbManager.getDefaultSubcellForHost();
	}

	@Override
	public void restartESLsInInitiatedStates(TransmissionPriority priority) {
		// Failed and waiting-for-update labels are re-queued first, then initiated unlinks are
		// completed.
		plActionController.fuAllFailedAndWfu(priority);
		plActionController.completeInitiatedUnlinks();
	}


	@Override
	public void resumePLRoaming() {
		this.plActionController.resumePLRoaming();
	}

	@Override
	public PricerLabel getPricerLabel(ValidESLBarcode barcode) {
		// Fetches the lifecycle service bean on each call instead of holding an injected
		// reference.
		return PricerApplicationContextHolder.getBean(PLLifeCycleService.class).getPricerLabelDontStore(barcode);		
	}

	@Override
	public ValidESLBarcode getBarcode(long id) {
		return PLDBManager.getSingletonX().getBarcode(id);
	}

	@Override
	public String getSubcellForUnlink(ValidESLBarcode barcode, String hostName) {
		// When this system parameter is "on", in any case, the subcell comes from the host
		// mapping; otherwise the label's stored home subcell is used.
		if (systemParameter.getString(SystemParameters.OFF_IN_CLIENT).equalsIgnoreCase("on")) {
			return getSubcellForHost(hostName, barcode);
		}
		return PLDBManager.getSingletonX().getHomeSubcell(barcode);
	}

	/**
	 * Adds computed fields to the DB row map. ESLWORKTIME becomes the stored value plus the
	 * subcell's transmission time minus the label's time reference, divided by 1000. Example:
	 * 5_000_000 + 9_000_000 - 2_000_000 = 12_000_000, stored as 12000.
	 */
	@Override
	public HashMap<String, Object> getPlInformation(String plBarcode) throws InvalidBarcodeException {
		HashMap<String, Object> plInformation = PLDBManager.getSingletonX().getplInformation(plBarcode);
		MultiLink mlink = PLDBManager.getSingletonX().getMultiLink(new ValidESLBarcode(plBarcode), subcellService);
		String subcell = (String) plInformation.get("SUBCELL");
		long initialWorkTime = 0;
		// A missing or null stored work time counts as 0.
		if (plInformation.get("ESLWORKTIME") != null) {
			initialWorkTime = (long) plInformation.get("ESLWORKTIME");
		}
		long eslWorkTime;
		try {
			eslWorkTime = calculateESLWorkTime(initialWorkTime, new ValidESLBarcode(plBarcode), subcell);
		} catch (NoSubcellFoundException e) {
			log.info("L65591 : Specified home subcell does not exist, using 0 for worktime, esl: {}", plBarcode);
			eslWorkTime = 0;
		}
		// Integer division, so any remainder below 1000 is dropped.
		eslWorkTime /= 1000;
		plInformation.put("ESLWORKTIME", eslWorkTime);
		plInformation.put("ESLTYPE", Integer.toString(new ValidESLBarcode(plBarcode).getPLTypeId()));
		// MODEL is null when the label has no link.
		plInformation.put("MODEL", mlink != null ? mlink.getModelId() : null);
		return plInformation;
	}

	/**
	 * Without a transmission-info row the time reference is 0, so the full subcell transmission
	 * time is added.
	 */
	private long calculateESLWorkTime(long eslWorkTime, ValidESLBarcode barcode, String subcellId) throws NoSubcellFoundException {
		EslTransmissionInfoEntity entity = PricerApplicationContextHolder.getBean(EslTransmissionInfoDao.class).find(barcode);
		long subcellTimeRef = entity != null ? entity.getSubcelltimeref() : 0;
		long subcellTransmissionTime = subcellService.getSubcellTransmissionTime(subcellId);
		return eslWorkTime + subcellTransmissionTime - subcellTimeRef;
	}

	@Override
	public ResultCode updateESL(ValidESLBarcode barcode, List<PropertyValue> eslProperties, PLLifeCycleCallbacks lifeCycleCallbacks, boolean isInteractive) {
		return plActionController.updateESL(barcode, eslProperties, lifeCycleCallbacks, isInteractive);
	}

	@Override
	public void updateESLKeyCode(String keyCode) {
		plActionController.updateESLKeyCode(keyCode);
	}

	@Override
	public List<PLDBManager.LinkInfo> getAllLinkPLs(int startOffset, int noOfRecordsToFetch) {
		return PLDBManager.getSingletonX().getAllLinkPLs(startOffset, noOfRecordsToFetch);
	}

	@Override
	public String getDefaultKeyCode() {
		// Returns the key code as lower-case hex without leading zeros, for example 255 gives
		// "ff".
		return Integer.toHexString(PLDBManager.getSingletonX().getSystemKeyCode());
	}

	@Override
	public void refreshLinkedPLsByItemIds(Collection<ItemId> itemIds) {

		// Each id is turned into a valid item id and refreshed separately, so one controller call
		// is made per item.
		for (ItemId itemId : itemIds) {
			ValidItemId validItemId =itemService.getValidItemId(itemId);
			plActionController.refreshLinkedPLs(validItemId);
		}
	}

	@Override
	public void refreshLinkedPLsByBarcodes(Collection<ValidESLBarcode> validESLBarcodes) {
		for (ValidESLBarcode validESLBarcode : validESLBarcodes) {
			refreshLinkedPLs(validESLBarcode);
		}
	}

	@Override
	public void refreshLinkedPLs(ValidESLBarcode barcode) {
		plActionController.refreshLinkedPLs(barcode);
	}

	@Override
	public List<ValidESLBarcode> getESLsFromViewId(ConfigId viewId) {
		return plActionController.getESLsFromViewId(viewId);
	}

	@Override
	public void setBasePage(ConfigId viewId, List<ValidESLBarcode> esls) {
		plActionController.setBasePage(viewId, esls);
	}

	@Override
	public void setBasePageToActivePricePage(List<ValidESLBarcode> esls) {
		plActionController.setBasePageToActivePricePage(esls);
	}

	@Override
	public void showTempViewPageforDM(long time, byte infoPage) {
		plActionController.showTempViewPageForDM(time, infoPage);
	}

	@Override
	public void removeFailedUnlink(ESLBarcode eslBarcode) throws UnknownDeviceTypeException, InvalidBarcodeException {
		// The executor is closed by try-with-resources even when validation throws. A SQLException
		// is only logged at debug level and the method returns normally, while
		// UnknownDeviceTypeException still reaches the caller.
		try (QueryExecutor qe = new QueryExecutor()) {
			ValidESLBarcode validESLBarcode = new ValidESLBarcode(eslBarcode);
			if (!validationService.validateDeviceType(validESLBarcode)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + validESLBarcode.getPLId());
			}
			PLDBManager.getSingletonX().removeFailedUnlink(qe, validESLBarcode);
		} catch (SQLException e) {
			log.debug("L44590 : SQLException, unable to remove link, message: {}", e.getMessage(), e);
		}

	}

	@Override
	public void removeAllFailedUnlink() {
		PLDBManager.getSingletonX().removeAllFailedUnlink();
	}

	@Override
	public int processAllEsls(LinkCallback callback) {
		return PLDBManager.getSingletonX().processAllEsls(callback);
	}

	/**
	 * Does nothing for null callbacks; otherwise it passes the result with a null second argument.
	 */
	private void callAllCallbacks(PLLifeCycleCallbacks callBacks, ResultCode linkResult) {
		if (callBacks != null) {
			callBacks.callAllCallbacks(linkResult, null);
		}
	}

	@Override
	public ChecksumResult verifyChecksum(ValidESLBarcode barcode, int page) {
		// Checks without a reference image.
		return verifyChecksum(barcode, page, null);
	}

	/**
	 * Only segment and DM displays are accepted. The page must be within 0 to the page count minus
	 * 1, or 255 when an image is given, or 254 at any time. Example: with 4 pages, page 3 passes,
	 * page 4 gets INVALID_PAGE, and page 255 passes only with an image.
	 */
	@Override
	public ChecksumResult verifyChecksum(ValidESLBarcode barcode, int page, byte[] image) {
		try {
			EslDisplayType displayType = deviceCapabilityReader.getDriverType(barcode).getDisplayType();
			if(displayType != EslDisplayType.SEGMENT && displayType != EslDisplayType.DM) {
				return new ChecksumResult(Result.INVALID_ESL_TYPE, null);
			}
			int noOfPages = deviceCapabilityReader.getDriverType(barcode).getNoOfPages();
			if(((page < 0 || page >= noOfPages) && (page != 255 || image == null)) && page != 254) {
				return new ChecksumResult(Result.INVALID_PAGE, -1L);
			}
			BufferedImage bufferedImage = null;
			// An image that cannot be decoded gives INVALID_IMAGE before any result id is
			// registered.
			if(image != null) {
				try {
					bufferedImage = imageUtils.getImage(image);
				} catch (UnsupportedImageTypeException | ImageParseException e) {
					return new ChecksumResult(Result.INVALID_IMAGE, -1L);
				}
			}
			// Registers for a result id first. A result that is not PENDING is returned as it is
			// and no request is queued.
			ChecksumResult checksumResult = checksumService.registerForChecksumResult();
			if(checksumResult.getResult() != Result.PENDING) {
				return checksumResult;
			}
			PLRequest plRequest = new PLRequest(PLRequestType.VERIFY_CHECKSUM, barcode, TransmissionPriority.Update);
			// Masking with 0xff keeps the low 8 bits, so 255 fits the byte field as the pattern
			// 0xFF.
			plRequest.setCommandData(new PLRequestTypeDataChecksum(checksumResult.getId(), (byte)(page & 0xff), bufferedImage));
			PLRequestQueue.getInstance().add(plRequest);
			return checksumResult;
		} catch (UnknownDeviceType ex) {
			return new ChecksumResult(Result.INVALID_ESL_TYPE, -1L);
		}
	}

	@Override
	public ChecksumResult verifyLedState(ValidESLBarcode barcode, boolean active) {
		try {
			// LED verification is limited to DM displays.
			if(deviceCapabilityReader.getDriverType(barcode).getDisplayType() != EslDisplayType.DM) {
				return new ChecksumResult(Result.INVALID_ESL_TYPE, null);
			}
			ChecksumResult checksumResult = checksumService.registerForChecksumResult();
			if(checksumResult.getResult() != Result.PENDING) {
				return checksumResult;
			}
			PLRequest plRequest = new PLRequest(PLRequestType.VERIFY_LED, barcode, TransmissionPriority.Update);
			plRequest.setCommandData(new PLRequestTypeDataVerifyLed(checksumResult.getId(), active));
			PLRequestQueue.getInstance().add(plRequest);
			return checksumResult;
		} catch (UnknownDeviceType ex) {
			return new ChecksumResult(Result.INVALID_ESL_TYPE, -1L);
		}
	}

	@Override
	public ChecksumState getChecksumRequestState(Long id) {
		return checksumService.getResult(id);
	}

	/**
	 * Builds the ESL view from the label object, its link, the DB information map and the
	 * label-sourced item properties. It returns null when the label or its link is missing.
	 */
	@Override
	public ESL getESL(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode validBarcode = new ValidESLBarcode(barcode == null ? null : barcode.getBarcode());
		if (!validationService.validateDeviceType(validBarcode)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + validBarcode.getPLId());
		}
		PricerLabel pl = getPricerLabel(validBarcode);
		if (pl == null) {
			return null;
		}
		// A label whose barcode differs from the one asked for is treated as an internal error and
		// raises IllegalStateException.
		if(!pl.getBarcode().getBarcode().equals(validBarcode.getBarcode())) {
			log.error("E36914 : Internal error, inconsistent barcode, request: {} response: {}", barcode, pl.getBarcode());
			throw new IllegalStateException("Internal error, inconsistent barcode, request: " + barcode + " response: " + pl.getBarcode());
		}

		ConfigId model = null;
		List<ItemOrder> itemOrder = new ArrayList<>();
		MultiLink multiLinks = getMultiLink(pl.getBarcode());
		if (multiLinks == null) {
			return null;
		}
		// The model is reported only while it still exists in the configuration; otherwise the ESL
		// gets -1.
		if (configService.modelExist(multiLinks.getModelId())) {
			model = multiLinks.getModelId();
		}
		// One ItemOrder per linked position, carrying that position's master item id and its link
		// properties.
		itemOrder.addAll(multiLinks.getLinkOrder().entrySet().stream()
				.map(entry -> new ItemOrder(entry.getKey(), entry.getValue().getMasterId(), multiLinks.getLinkProperties().get(entry.getKey())))
				.collect(Collectors.toList()));

		// Goes through getPlInformation, so ESLWORKTIME and the extra keys are already computed.
		Map<String, Object> plInformation = getPlInformation(validBarcode.getBarcode());
		Map<String, String> plInfo = itemService.getPLInfo(validBarcode.getBarcode());

		// These defaults stay in place when a column is absent or null.
		ESLState eslState = ESLState.OK;
		boolean preloaded = false;
		Date firstLink = null;
		Date currentLink = null;
		Date lastUpdate = null;
		RoamLevel level = RoamLevel.FAST;
		int sweep = -1;
		Date entered = null;
		Date lastUpdateAttempt = null;
		ESLState priceViewState = ESLState.OK;
		List<PropertyValue> eslProperties = new ArrayList<>();
		List<ItemProperty> properties = itemPropertyService.getProperties(ItemPropertySourceType.LABEL);
		// Geo and label location always come first, taken from the label object even when their
		// values are null.
		eslProperties.add(new PropertyValue(new PropertyId(SystemDefinedItemProperty.GEO_LOCATION.getName(), SystemDefinedItemProperty.GEO_LOCATION.getDefaultNumber()), pl.getGeoLocation()));
		eslProperties.add(new PropertyValue(new PropertyId(SystemDefinedItemProperty.PL_LOCATION.getName(), SystemDefinedItemProperty.PL_LOCATION.getDefaultNumber()), pl.getPlLocation()));
		for (String colName: plInfo.keySet()) {
			for (ItemProperty itemProp : properties) {
				// Matches on column name ignoring case. PL_LOCATION is skipped because it was
				// already added from the label object above.
				if(colName.equalsIgnoreCase(itemProp.getName()) && !colName.equalsIgnoreCase(SystemDefinedItemProperty.PL_LOCATION.getName())) {
					storePropertyIfNonNull(eslProperties, itemProp, plInfo);
				}
			}

			// State columns are parsed as integers, so a non-numeric value throws
			// NumberFormatException out of getESL.
			if (colName.equalsIgnoreCase("PLSTATE")) {
				String tmpStr = plInfo.get(colName);
				if (tmpStr == null) {
					continue;
				}
				eslState = ESLState.getState(Integer.parseInt(tmpStr));
			}  else if (colName.equalsIgnoreCase("PRELOADED")) {
				String tmpStr = plInfo.get(colName);
				if (tmpStr == null) {
					continue;
				}
				// Preloaded only for "true", ignoring case; any other non-null text means false.
				preloaded = tmpStr.equalsIgnoreCase("true");
			} else if (colName.equalsIgnoreCase("ROAMLEVEL")) {
				String tmpStr = plInfo.get(colName);
				if (tmpStr == null) {
					continue;
				}
				level = RoamLevel.getRoamLevel(Integer.parseInt(tmpStr));
			} else if (colName.equalsIgnoreCase("ROAMSWEEP")) {
				String tmpStr = plInfo.get(colName);
				if (tmpStr == null) {
					continue;
				}
				sweep = Integer.parseInt(tmpStr);
			}
		}

		// Each value is cast to Timestamp and copied into a Date; null values leave the defaults
		// as they are.
		for (String colName: plInformation.keySet()) {
			if (colName.equalsIgnoreCase("FIRSTLINKTIME")) {
				Timestamp tmpStamp = (Timestamp) plInformation.get(colName);
				if (tmpStamp == null) {
					continue;
				}
				firstLink = new Date(tmpStamp.getTime());
			} else if (colName.equalsIgnoreCase("LASTLINKTIME")) {
				Timestamp tmpStamp = (Timestamp) plInformation.get(colName);
				if (tmpStamp == null) {
					continue;
				}
				currentLink = new Date(tmpStamp.getTime());
			} else if (colName.equalsIgnoreCase("LASTOKUPDATE")) {
				Timestamp tmpStamp = (Timestamp) plInformation.get(colName);
				if (tmpStamp == null) {
					continue;
				}
				lastUpdate = new Date(tmpStamp.getTime());
			} else if (colName.equalsIgnoreCase("TIMEENTEREDINROAMING")) {
				Timestamp tmpStamp = (Timestamp) plInformation.get(colName);
				if (tmpStamp == null) {
					continue;
				}
				entered = new Date(tmpStamp.getTime());
			} else if (colName.equalsIgnoreCase("LASTUPDATETIME")) {
				Timestamp tmpStamp = (Timestamp) plInformation.get(colName);
				if (tmpStamp == null) {
					continue;
				}
				lastUpdateAttempt = new Date(tmpStamp.getTime());
			} else if (colName.equalsIgnoreCase("PRICESTATUS")) {
				// The price status arrives as a string and is parsed to an int before mapping to a
				// state.
				String tmpStr = (String) plInformation.get(colName);
				if(tmpStr == null) {
					continue;
				}
				priceViewState = ESLState.getState(Integer.parseInt(tmpStr));
			}
		}

		ESLRoamInfo roamInfo = null;
		// Roaming details are filled in only when the label state is ROAMING; otherwise roamInfo
		// stays null.
		if (eslState == ESLState.ROAMING) {
			roamInfo = new ESLRoamInfo(level, sweep, entered, lastUpdateAttempt, priceViewState);
		}
		return new ESL(pl.getBarcode().getBarcode(), "" + pl.getBarcode().getPLTypeId(),
				pl.getHomeSubcellId(),
				eslState, pl.getEslBatteryState(), itemOrder, preloaded, roamInfo,
				firstLink, currentLink, lastUpdate, model == null ? -1 : model.getId(), eslProperties);
	}

	private void storePropertyIfNonNull(List<PropertyValue> eslProperties, ItemProperty prop, Map<String, String> plInfo) {
		// Looks the value up by the property's own name; a missing or null value adds nothing.
		if (plInfo.get(prop.getName()) == null) {
			return;
		}
		eslProperties.add(new PropertyValue(new PropertyId(prop.getName(), prop.getNumber()), plInfo.get(prop.getName())));
	}

	/**
	 * API-level unlink by barcode: it checks the barcode and device type, runs an interactive,
	 * non-back-office unlink that waits up to timeout ms, and throws LinkError for any code that
	 * is neither a success nor PENDING.
	 */
	@Override
	public LinkStatus unlink(ESLBarcode barcode, se.tortevio.basesupport.pojo.labelinfo.Subcell homeSubcellId, Integer linkPosition, Integer timeout) throws LinkError {
		try {
			if (ESLBarcode.isNullOrEmpty(barcode)) {
				throw new LinkError("Barcode not set", ResultCode.ERROR_INVALID_BARCODE);
			}

			if(!validationService.validateDeviceType(new ValidESLBarcode(barcode))) {
				throw new LinkError("Error when linking: " + ResultCode.ERROR_INVALID_PL_PRODUCT.toString() + ". See cause for details.", ResultCode.ERROR_INVALID_PL_PRODUCT);
			}

			// A null home subcell becomes a null subcell id, and no item id is passed, so this
			// always takes the barcode path.
			LinkStatus result = unlink(barcode.getBarcode(), homeSubcellId == null ? null : homeSubcellId.getSubcell(), null, linkPosition, false, timeout, true);
			if (!result.getResultCode().isSuccess() && result.getResultCode() != ResultCode.PENDING) {
				log.debug("D65443 : Error when unlinking: {}", result.toString());
				throw new LinkError("Error when unlinking: " + result.getResultCode().toString() + ". See cause for further details.", result.getResultCode());
			}
			return result;
		} catch (InvalidBarcodeException e) {
			log.debug("L67390 : Invalid barcode provided: {}", barcode);
			throw new LinkError("Barcode invalid", ResultCode.ERROR_INVALID_BARCODE);
		}
	}

	@Override
	public LinkStatus unlinkItem(ItemId itemId, se.tortevio.basesupport.pojo.labelinfo.Subcell homeSubcellId) throws LinkError {
		LinkStatus result = null;
		try {
			// Item-based unlink with no timeout, so the call does not wait on the semaphore.
			result = unlink(null, homeSubcellId != null ? homeSubcellId.getSubcell() : null, new ValidItemId(itemId), null, false, (Integer) null, true);
		} catch (InvalidBarcodeException e) { }

		// Any non-success code, PENDING included unless it counts as success, is raised as
		// LinkError.
		if (!result.getResultCode().isSuccess()) {
			log.debug("D36843 : Error when unlinking: {}", result.toString());
			throw new LinkError("Error when unlinking: " + result.getResultCode().toString() + ". See cause for further details.", result.getResultCode());
		}
		return result;
	}

	@Override
	@LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
	public FlashLedResult flashLedOn(String barcode, int time, boolean realTimeTransmission, boolean strongLed) {
		try {
			ValidESLBarcode valid = new ValidESLBarcode(barcode);
			if (!validationService.validateDeviceType(valid)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
			}
			// A zero or negative duration is turned into an off request instead of an error.
			if (time <= 0) {
				log.debug("L44462 : {} Flash led on with <= zero time: {} converted to a flash led off.", barcode, time);
				return flashLedOff(barcode, realTimeTransmission);
			}
			// The cast keeps the low 16 bits, so values above 32767 wrap; for example 40000
			// becomes -25536.
			return flashLedOn(valid, (short) time, realTimeTransmission, strongLed);
		} catch (InvalidBarcodeException e) {
			return FlashLedResult.ERROR_INVALID_BARCODE;
		} catch (UnknownDeviceTypeException e) {
			return FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE;
		}
	}

	@Override
	@LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_SMART_FLASH)
	public FlashLedResult flashLedOff(String barcode, boolean realTimeTransmission) {
		try {
			ValidESLBarcode valid = new ValidESLBarcode(barcode);
			if (!validationService.validateDeviceType(valid)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
			}
			// The barcode is parsed a second time here; the already validated object is not
			// reused.
			return flashLedOff(new ValidESLBarcode(barcode), realTimeTransmission);
		} catch (InvalidBarcodeException e) {
			return FlashLedResult.ERROR_INVALID_BARCODE;
		} catch (UnknownDeviceTypeException e) {
			return FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE;
		}
	}

	/**
	 * Returns one list per requested item, holding one entry per label linked to it. Each entry
	 * lists item ids by position, with null where a position is empty. Example: positions 0 and 2
	 * sort to [0, 2], reverse to [2, 0], give an array of length 3, and end as [A, null, B].
	 */
	@Override
	public List<List<ItemESLLink>> getItemLinks(List<ItemId> itemIds) {
		if (itemIds == null) {
			log.error("L66048 : itemIds must be specified");
			throw new IllegalArgumentException("itemIds must be specified");
		}
		List<List<ItemESLLink>> allLinks = new ArrayList<>();
		for (ItemId itemId : itemIds) {
			// A null or empty id anywhere in the list throws, and the results built so far are
			// discarded.
			if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
				log.error("L66042 : itemId must be specified");
				throw new IllegalArgumentException("itemId must be specified");
			}
			Collection<MultiLink> links = getMultiLink(itemService.getValidItemId(itemId));
			List<ItemESLLink> itemLinks = new ArrayList<>(links.size());
			for (MultiLink link : links) {
				List<Integer> linkOrders = new ArrayList<>(link.getLinkOrder().keySet());
				Collections.sort(linkOrders);
				// After the reverse sort the first element is the highest position, which sets the
				// array length.
				Collections.reverse(linkOrders);
				String[] items = new String[linkOrders.get(0) + 1];
				for (Entry<Integer, ValidItemId> item : link.getLinkOrder().entrySet()) {
					items[item.getKey()] = item.getValue().getMasterId();
				}
				itemLinks.add(new ItemESLLink(link.getBarcode().getBarcode(), Arrays.asList(items)));
			}
			allLinks.add(itemLinks);
		}
		return allLinks;
	}

	/**
	 * Links each poster item to positions 0, 1 and onward, unlinks any older positions beyond the
	 * new count, waits for all results, and then marks a configuration change when needed.
	 * Example: three poster items on a label that held positions 0 to 4 link 0 to 2 and unlink 3
	 * and 4.
	 */
	@Override
	@LicenseRequired(LicenseFeature.FEATURE_SMART_POSTER)
	public void updatePosterItems(List<PosterItem> posterItems, ESLBarcode barcode, ConfigId modelId)
			throws InvalidBarcodeException, LinkError, UnknownDeviceTypeException {
		// Read before any linking, because the new links may change the label's model.
		ConfigId oldModelId = getModelIdForLinkedESL(new ValidESLBarcode(barcode));
		List<LinkStatus> linkStatuses = new ArrayList<>();
		// Snapshot of the current links, used below to find positions beyond the new item count.
		ESL esl = getESL(barcode);
		int position = 0;
		for (PosterItem posterItem : posterItems) {
			List<String> items = itemService.supplementaryItemSearch(posterItem.getItemId());
			// The first supplementary match replaces the poster item id; with no match the id is
			// used as given.
			String itemId = items.isEmpty() ? posterItem.getItemId() : items.get(0);
			// Built with the requested model, the running position and the item's visibility flag.
			LinkInformation linkInformation = new LinkInformation(modelId, null, null, null, true, position, posterItem.isVisible(), new ArrayList<>(), 0);
			LinkStatus linkStatus = link(new ItemId(itemId), barcode, linkInformation);
			linkStatuses.add(linkStatus);
			position++;
		}
		if (esl != null) {
			for (ItemOrder lo : esl.getItemOrder()) {
				// Positions that the new items have just overwritten are left alone.
				if (lo.getPosition() < position) {
					continue;
				}
				// A zero timeout means no waiting here; pending unlinks get ids that waitForLinks
				// polls.
				LinkStatus linkStatus = unlink(barcode, null, lo.getPosition(), 0);
				linkStatuses.add(linkStatus);
			}
		}
		waitForLinks(linkStatuses);
		boolean modelIDChanged = false;
		// The model counts as changed when it goes from set to null or when both are set with
		// different ids.
		if(modelId == null) {
			if(oldModelId != null) {
				modelIDChanged = true;
			}
		} else if	(oldModelId != null) {
			modelIDChanged = oldModelId.getId() != modelId.getId();
		}

		// The timestamp is also updated when the label had no model before, even if no new model
		// is given.
		if(oldModelId == null || modelIDChanged) {
			PosterTimestampCache.updateConfigChangeTimestamp(new ValidESLBarcode(barcode));
		}
	}

	/**
	 * Polls the statuses for up to 20 rounds with a 500 ms sleep each, so roughly 10 seconds at
	 * most. A status already final, or one whose id polls as anything other than PENDING
	 * (including null for an unknown or expired id), is removed from the list.
	 */
	private void waitForLinks(List<LinkStatus> linkStatuses) {
		int counter = 0;
		int tries = 20;
		while (!linkStatuses.isEmpty() && counter++ < tries) {
			Iterator<LinkStatus> it = linkStatuses.iterator();
			while (it.hasNext()) {
				LinkStatus linkStatus = it.next();
				if (linkStatus.getResultCode() != ResultCode.PENDING) {
					it.remove();
				} else {
					ResultCode resultCode = getLinkStatus(linkStatus.getLinkStatusId());
					if (resultCode != ResultCode.PENDING) {
						it.remove();
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with IllegalStateException instead of returning
				// normally.
				throw new IllegalStateException("Interrupted.", e);
			}
		}
		if (counter >= tries) {
			log.info("L44541 : Poster item update timed out.");
		}
	}

	@Override
	public ConfigId getModelIdForLinkedESL(ValidESLBarcode barcode) throws UnknownDeviceTypeException {
		// Unlike getMultiLink, this checks the device type first and returns null for an unlinked
		// label.
		if(!validationService.validateDeviceType(barcode)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + barcode.getPLId());
		}
		MultiLink link =  getMultiLink(barcode);
		if(link != null) {
			return link.getModelId();
		}
		return null;
	}

	/**
	 * Checks run in this order: barcode, device type, item id, model name and id, and label
	 * properties. It then resolves the model and fills in defaults before an interactive, waiting
	 * linkPL. Any result that is neither a success nor PENDING is thrown as LinkError.
	 */
	@Override
	@LicenseRequired(LicenseFeature.HIDDEN_FEATURE_API_LINK)
	public LinkStatus link(ItemId itemId, ESLBarcode barcode, LinkInformation linkInfo) throws LinkError {
		ValidESLBarcode bc;
		try {
			bc = new ValidESLBarcode(barcode == null ? null : barcode.getBarcode());
		} catch (InvalidBarcodeException e) {
			throw new LinkError("Error when linking: " + ResultCode.ERROR_INVALID_BARCODE + ". See cause for details.", ResultCode.ERROR_INVALID_BARCODE);
		}

		if(!validationService.validateDeviceType(bc)) {
			throw new LinkError("Error when linking: " + ResultCode.ERROR_INVALID_PL_PRODUCT + ". See cause for details.", ResultCode.ERROR_INVALID_PL_PRODUCT);
		}

		// A missing item id is reported as ERROR_ITEM_DOES_NOT_EXIST, not as a syntax error.
		if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
			throw new LinkError("Item id not set", ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
		}

		ValidItemId validItem = itemService.getValidItemId(itemId.getItemId());

		if (linkInfo == null) {
			// A null link information object means all defaults: no model, no position override,
			// visible, and the configured item-must-exist rule.
			linkInfo = new LinkInformation();
		}

		// A blank model name counts as absent, so it cannot clash with a model id in the next
		// check.
		if (linkInfo.getModelName() != null && linkInfo.getModelName().trim().isEmpty()) {
			linkInfo.setModelName(null);
		}

		if (linkInfo.getModelId() != null && linkInfo.getModelName() != null) {
			log.error("L66018 : Both model name and model id supplied (one or both must be null)");
			throw new LinkError("Error when linking: " + ResultCode.ERROR_BOTH_MODEL_NAME_AND_ID_SUPPLIED, ResultCode.ERROR_BOTH_MODEL_NAME_AND_ID_SUPPLIED);
		}


		List<PropertyValue> eslProperties = linkInfo.getEslProperties();
		if (eslProperties != null) {
			// Every label property must be defined; the first unknown name aborts the link before
			// anything is queued.
			for (PropertyValue propertyValue : eslProperties) {
				if (itemPropertyService.getProperty(propertyValue.getId().getName()) == null) {
					log.error("L44940 : Invalid label property: {}", propertyValue);
					throw new LinkError("Error when linking: " + ResultCode.ERROR_UNKNOWN_ESL_PROPERTY, ResultCode.ERROR_UNKNOWN_ESL_PROPERTY);
				}
			}
		}


		ConfigId modelId = null;
		if (linkInfo.getModelId() != null) {
			modelId = linkInfo.getModelId();
		} else if (linkInfo.getModelName() != null) {
			// Model name lookup failures are returned as a LinkStatus with -1 and not thrown,
			// unlike the other checks in this method.
			try {
				modelId = configService.getModelId(bc, linkInfo.getModelName());
			} catch (PLException e) {
				log.error("E37106 : No corresponding Product found for {} {}", bc, linkInfo.getModelName());
				return new LinkStatus(ResultCode.ERROR_INVALID_PL_PRODUCT, -1);
			} catch (EslModelDoesNotExistException e) {
				log.debug("D37126 : Trying to link to model which does not exist: {}", linkInfo.getModelName(), e);
				return new LinkStatus(ResultCode.ERROR_INVALID_MODEL, -1);
			}
		}

		Boolean allowMovingPL = linkInfo.getAllowMovingPL();

		se.tortevio.basesupport.pojo.labelinfo.Subcell homeSubcellId = linkInfo.getHomeSubcellId();
		if (homeSubcellId == null || homeSubcellId.getSubcell() == null) {
			// With no home subcell given, an empty subcell id is passed on to linkPL.
			homeSubcellId = new se.tortevio.basesupport.pojo.labelinfo.Subcell("");
		}

		// An explicit item-must-exist flag wins; otherwise the back-office configuration decides.
		boolean itemMustExist = linkInfo.getItemMustExist() == null ? pfiConfigurationService.isItemMustExist() : linkInfo.getItemMustExist();
		Integer linkOrder = linkInfo.getPosition();
		boolean visible = true;
		if (linkInfo.getVisible() != null) {
			visible = linkInfo.getVisible();
		}

		// Always interactive, and waits up to the timeout given in the link information.
		LinkStatus result = linkPL(validItem, bc, modelId, homeSubcellId.getSubcell(), itemMustExist, allowMovingPL, new LinkParameters(linkOrder, visible), eslProperties, linkInfo.getTimeout(), true);
		if (!result.getResultCode().isSuccess() && result.getResultCode() != ResultCode.PENDING) {
			log.debug("D36854 : Error when linking: {}", result.toString());
			throw new LinkError("Error when linking: " + result.getResultCode() + ". See cause for further details.", result.getResultCode());
		}
		return result;
	}

	@Override
	public Map<Integer, ValidItemId> getLinkedItemIds(String plBarcode) {
		// Any failure, including a bad barcode, is logged and returned as null, as is a label with
		// no link.
		try {
			ValidESLBarcode barcode = new ValidESLBarcode(plBarcode);
			MultiLink link = getMultiLink(barcode);
			if (link == null)
				return null;
			return link.getLinkOrder();
		} catch (Exception e) {
			log.error("E36091 : Exception occurred while getting Linked Item Ids for PLBarcode {}", plBarcode, e);
			return null;
		}
	}

	@Override
	public List<ESL> getLinkedESLs(ItemId itemId) {
		log.trace("T37075 : getLinkedESLs, entering");
		List<ESL> esls = new ArrayList<>();
		if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
			log.error("L66020 : Item id must be specified.");
			throw new IllegalArgumentException("Item id must be specified.");
		}

		Collection<MultiLink> multiLinks = getMultiLink(itemService.getValidItemId(itemId.getItemId()));
		// Each linked label is expanded with getESL; labels for which it returns null are skipped.
		for (MultiLink link : multiLinks) {
			try {
				ESL esl = getESL(new ESLBarcode(link.getBarcode().getBarcode()));
				if (esl == null) {
					continue;
				}
				esls.add(esl);
			} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
				log.debug("D37077 : Will never happen, only using already approved barcodes from the links", e);
			}
		}
		return esls;
	}

	/**
	 * Groups link rows into one entry per barcode, padding positions with null. Example: rows
	 * (B1,0,A), (B1,2,C), (B2,1,D) give B1 with [A, null, C] and B2 with [null, D]. Rows are
	 * grouped only while consecutive rows share a barcode.
	 */
	@Override
	public List<ItemESLLink> getAllLinks(Limit limit) {
		if (limit == null) {
			log.error("L66040 : Limit must be specified");
			throw new IllegalArgumentException("Limit must be specified");
		}
		List<LinkInfo> linkMaps = getAllLinkPLs(limit.getFirstElement(), limit.getNumberOfElements());
		List<ItemESLLink> links = new ArrayList<>();
		ArrayList<String> itemIds = new ArrayList<>();
		// Starts empty so the first row always opens a new group.
		String lastBarcode = "";
		for (LinkInfo linkMap : linkMaps) {
			if (!lastBarcode.equals(linkMap.getBarcode().getBarcode())) {
				itemIds = new ArrayList<>();
				links.add(new ItemESLLink(linkMap.getBarcode().getBarcode(), itemIds));
				lastBarcode = linkMap.getBarcode().getBarcode();
			}
			// Grows the list with nulls until the row's position is a valid index.
			while (itemIds.size() <= linkMap.getLinkOrder()) {
				itemIds.add(null);
			}
			itemIds.set(linkMap.getLinkOrder(), linkMap.getItemId().getMasterId());
		}
		return links;
	}

	@Override
	public String forceUpdateIRKey(String plBarcode, String subcellId) throws InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode valid = new ValidESLBarcode(plBarcode);
		if (!validationService.validateDeviceType(valid)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
		}
		Subcell subcell;
		try {
			// An unknown subcell id falls back to the back-office subcell instead of failing.
			subcell = subcellService.getSubcell(subcellId);
		} catch (NoSubcellFoundException e) {
			subcell = subcellService.getBackOfficeSubcell();
		}
		forceUpdateIRKey(valid, subcell, TransmissionPriority.Update);
		// Always returns "-1" after queuing the update.
		return "-1";
	}

	@Override
	public HashMap<String, String> getIRKeyInfo(String plBarcode) throws InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode valid = new ValidESLBarcode(plBarcode);
		if (!validationService.validateDeviceType(valid)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
		}
		return IRKeyPLDBManager.getSingleton().getIRKeyInfo(valid);
	}

	@Override
	public int getActiveRegisterForPL(ValidESLBarcode eslBarcode, ESLType eslType, DeviceCapabilities devCap) {
		return DMPLDBManager.getSingleton().getActiveRegisterForPL(eslBarcode, eslType, devCap);
	}
	
	@Override
	public String getPricerLabelPropertyValue(ValidESLBarcode eslBarcode, PropertyId propertyId) {
		// Only the current property row is read; null when the label has no such property.
		return pricerLabelPropertyRepository.findByBarcodeAndNameAndCurrentTrue(eslBarcode.getBarcode(), propertyId.getName()).map(PricerLabelProperty::getValue).orElse(null);
	}

	@Override
	@Transactional
	public void dirtyFlagEsls(List<ValidESLBarcode> barcodes) {
		// Runs in one transaction; flagged labels are later handled and cleared by
		// forcedUpdateDirtyLabels.
		for(ValidESLBarcode barcode : barcodes){

			// Don't overwrite an existing update...
			if(!dirtyESLRepository.exists(barcode.getBarcode()))
				this.dirtyESLRepository.save(new EslDirtyFlag(barcode));
		}
	}

	/**
	 * Java requires every final field to be assigned in each constructor, so the three final
	 * collaborators are set to null here; all the other collaborators stay null too.
	 */
	public PricerLabelServiceImpl() {
		validationService = null;
		systemParameter = null;
		dirtyESLRepository = null;
	}
}
