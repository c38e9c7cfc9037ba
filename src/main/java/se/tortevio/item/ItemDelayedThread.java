/*
 * Runs a background loop that wakes at a configured interval and applies item property changes
 * whose scheduled time has arrived, then queues label transmissions for the affected ESLs. When
 * any ESL is preloaded and the security settings allow it, the loop first queues set-base-page
 * broadcasts for each pending timestamp and defers the addressed update to an inner updater. The
 * updater starts either from a request that carries it or from a safety timer. The loop thread and
 * the updater thread share the doingItemUpdate flag and the semaphore monitor, so the loop blocks
 * until the updater has handled every delayed item.
 */
package se.tortevio.item;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import lombok.Data;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateInfo;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.broadcast.SetBasePageRequestData;
import se.tortevio.pricerlabel.broadcast.SetBasePageTransmissionMode;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePage;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

/**
 * Spring-managed Runnable; the run loop never returns, so it must be executed on its own thread.
 */
@Component
public class ItemDelayedThread implements Runnable {

	private final static Logger log = LogManager.getLogger(ItemDelayedThread.class);

	/**
	 * Monitor the loop thread waits on and the updater thread notifies once the addressed update
	 * ends.
	 */
	private final Object semaphore = new Object();

	/**
	 * True from the moment an update is handed to the updater until its run method reaches its
	 * finally block.
	 */
	private final AtomicBoolean doingItemUpdate = new AtomicBoolean(false);

	private final ItemServiceInternal itemService;
	private final PricerLabelDao plService;
	private final DeviceCapabilityReaderInternal devCap;
	private final PricerLabelServiceInternal plSubsystem;
	private final SubcellServiceInternal subcellService;
	private final ItemPropertyServiceInternal itemPropertyService;
	private final DateTimeService dateTimeService;
	private final ESLConfigurationServiceInternal configService;
	private final SystemParameterInternal systemParameter;

	@Autowired
	public ItemDelayedThread(ItemServiceInternal itemService,
							 DeviceCapabilityReaderInternal devCap,
							 PricerLabelServiceInternal plSubsystem,
							 PricerLabelDao pricerLabelService,
							 SubcellServiceInternal subcellService,
							 ItemPropertyServiceInternal itemPropertyService,
							 DateTimeService dateTimeService,
							 ESLConfigurationServiceInternal configService,
							 SystemParameterInternal systemParameter) {
		this.itemService = itemService;
		this.devCap = devCap;
		this.plSubsystem = plSubsystem;
		this.plService = pricerLabelService;
		this.subcellService = subcellService;
		this.itemPropertyService = itemPropertyService;
		this.dateTimeService = dateTimeService;
		this.configService = configService;
		this.systemParameter = systemParameter;
	}

	@Override
	public void run() {
	  while (true) {
		try {
			// The parameter is in seconds and is multiplied into milliseconds in int arithmetic,
			// so the sleep also happens before the first check.
			Thread.sleep(systemParameter.getInt(SystemParameters.ITEM_DELAYED_THREAD_TIME) * 1000);

			Date date = dateTimeService.getCurrentDate();
			// Each map holds the property values of one delayed item, keyed by property name.
			List<Map<ItemPropertyName, ItemPropertyValue>> itemDelayed = itemService.getItemDelayed(date);
			if (itemDelayed.size() > 0) {
				ItemDelayedUpdater updater = new ItemDelayedUpdater(itemService, itemDelayed, configService, subcellService, itemPropertyService);

				boolean doingBroadcast = false;
				boolean alreadyHandledAddressed = false;
				if (log.isDebugEnabled()) {
					String items = "More than 20";
					// Item ids are listed only for small batches, so a batch of 20 logs all ids
					// and a batch of 21 logs the placeholder text.
					if (itemDelayed.size() <= 20) {
						items = itemDelayed.stream().
								map(m -> m.get(SystemDefinedItemProperty.ITEMID.getDefaultItemPropertyId())).
								filter(Objects::nonNull).
								map(ItemPropertyValue::getValue).
								collect(Collectors.joining(","));
					}
					log.debug("L67167 : Found delayed items, performing update on #items: {}, items: {}", itemDelayed.size(), items);
				}

				// If client has labels that are in a state where preloading is possible. We will try to use set base page broadcast.
				if (plService.isAnyEslPreloaded()) {
					// This returns OLD_ESL_DO_NOT_BROAD_CAST when security is on and old ESLs
					// exist; in that case no broadcast is queued and the update runs as addressed
					// only.
					SetBasePageTransmissionMode transMode = useSetBasePage();

					if (transMode != SetBasePageTransmissionMode.OLD_ESL_DO_NOT_BROAD_CAST) {
						doingBroadcast = true;
						log.debug("L67168 : Found preloaded ESLs.");
						// One broadcast request is queued per timestamp. With an empty collection
						// doingBroadcast stays true and nothing is queued, so only the safety
						// timer starts the updater.
						Collection<String> timeStampsReadyForExecution = itemService.getTimedUpdatesForExecution(date);

						if (timeStampsReadyForExecution.size() > 1) {
							// If there is more than one date for timed update at the same time, broadcast should not be used.
							doingBroadcast = false;
							// Setting this flag keeps the updater off every broadcast request,
							// because executeNow starts it right away instead.
							alreadyHandledAddressed = true;
						}

						for (String timeStamp : timeStampsReadyForExecution) {
							PLRequest setBasePageBroadcastRequest = new PLRequest(PLRequestType.SETBASEPAGE_BROADCAST,
									TransmissionPriority.BroadcastSetBasepageBatch, EslDisplayType.DM);
							setBasePageBroadcastRequest.setCommandData(new SetBasePageRequestData(transMode));

							// Only the first broadcast request carries the updater.
							if (!alreadyHandledAddressed) {
								setBasePageBroadcastRequest.setItemUpdater(updater);
								alreadyHandledAddressed = true;
							}

							setBasePageBroadcastRequest.setValidFrom(timeStamp);
							// Each broadcast is stamped with its own valid-from time. Only the
							// request for the single-timestamp case carries the updater.
							PLRequestQueue.getInstance().add(setBasePageBroadcastRequest);
						}
					}
				} else {
					log.debug("L67169 : Found no preloaded ESLs.");
				}

				// The flag is set before the updater can start. If the updater finished first and
				// cleared it, the flag would be set to true again afterwards and the wait below
				// would never end.
				doingItemUpdate.set(true);
				if (!doingBroadcast) {
					updater.executeNow();
				} else {
					updater.startSafety();
				}

				// As update occurs in separate thread the run method needs to halt until update is performed.
				// Acquire lock.
				synchronized (semaphore) {
					log.debug("L67205 : Halting Item Delayed worker thread until addressed sent.");
					// The flag is checked in a loop, so a spurious wakeup does not end the wait
					// early.
					while (doingItemUpdate.get()) {
						semaphore.wait();
					}
				}
			}
		} catch ( Exception e) {
			// Any failure is logged and the while loop goes on to the next sleep, so the thread
			// itself never stops on an exception.
			log.error("E18233 : Exception in Item Delayed Thread  ", e);
		}
	  }
	}

	/**
	 * Chooses the broadcast mode: security level below 1 gives a normal broadcast, timed-update
	 * busters in the label database block broadcasting, and otherwise the temp-page mode is used.
	 */
	private SetBasePageTransmissionMode useSetBasePage() {
    if (systemParameter.getInt(SystemParameters.ESL_SECURITY_LEVEL) < 1) {
      // No security just broadcast set base page
      return SetBasePageTransmissionMode.NORMAL_SET_BASE_PAGE;
    }
    if (PLDBManager.getSingletonX().timedUpdateBustersExists()) {
			// Security enabled with an old ESL, we cannot switch page on old ESL don't do page change.
			return SetBasePageTransmissionMode.OLD_ESL_DO_NOT_BROAD_CAST;
		}
		// Security enabled with new ESL broadcast set basepage, change to "first" temp page.
    return SetBasePageTransmissionMode.SECURITY_SET_TEMP_PAGE;
  }

	@Data
	public class ItemDelayedUpdater implements Runnable {
		private final ItemServiceInternal itemService;
		private final List<Map<ItemPropertyName, ItemPropertyValue>> itemDelayed;
		private final ESLConfigurationServiceInternal configService;
		private int postTransmissionDelayTime;
		private final Object lock = new Object();
		private boolean started = false;
		private Thread safetyThread;
		private final SubcellServiceInternal subcellService;
		private final ItemPropertyServiceInternal itemPropertyService;


		private ItemDelayedUpdater(ItemServiceInternal itemService,
								   List<Map<ItemPropertyName, ItemPropertyValue>> itemDelayed,
								   ESLConfigurationServiceInternal configService,
								   SubcellServiceInternal subcellService,
								   ItemPropertyServiceInternal itemPropertyService) {
			this.itemService = itemService;
			this.itemDelayed = itemDelayed;
			this.configService = configService;
			this.itemPropertyService = itemPropertyService;

			// The post-transmission delay becomes the largest screen refresh time among
			// preloading-capable ESL types, or 0 when there are none. With refresh times of 3000
			// and 5000, for example, the delay is 5000 and is used as milliseconds by
			// Thread.sleep.
			List<ESLType> allTypes = this.configService.getAllTypes();
			int delayTemp = 0;
			for (ESLType type : allTypes) {
				if (!type.isSupportsPreloading(null)) {
					continue;
				}
				int dtTime = type.getDriverType().getScreenRefreshTime();
				if (dtTime > delayTemp) {
					delayTemp = dtTime;
				}
			}
			this.postTransmissionDelayTime = delayTemp;
			this.subcellService = subcellService;
		}

		// Starts the addressed update after a timeout in case the broadcast is never confirmed.
		private void startSafety() {
			// The timeout scales with the number of enabled subcells.
			int numSubcells = subcellService.getAllEnabledSubcells().size();

			// That is 7 seconds per enabled subcell, multiplied by 5 below. With 4 subcells the
			// value is 28, then 140, then 140000 ms.
			int safety = ((numSubcells * 5) + (numSubcells * 2));

			safety *= 5;

			// transform to ms.
			safety = safety * 1000;

			log.debug("L67206 : Starting Item Delayed Safety, sleep time: {} ms.", safety);

			// The timer calls execute after it sleeps. If the updater is already running, execute
			// does nothing because started is true.
			safetyThread = new Safety(safety);
			safetyThread.start();
		}

		// Starts the updater once, keeping the post transmission delay.
		public void execute() {
			// The started flag under the lock makes sure at most one updater thread is launched,
			// whether execute comes from a request or from the safety timer.
			synchronized (lock) {
				if (!started) {
					log.debug("L67384 : Starting item delayed addressed thread.");
					new Thread(this, "Item Delayed").start();
					started = true;
				}
			}
		}

		// No broadcast was sent, so the updater starts without post transmission delay.
		public void executeNow() {
			synchronized (lock) {
				if (!started) {
					postTransmissionDelayTime = 0;
					log.debug("L67201 : Starting item delayed addressed thread.");
					new Thread(this, "Item Delayed").start();
					started = true;
				}
			}
		}

		@Override
		public void run(){
			// Interrupting the timer only shortens its sleep. It still calls execute, and that
			// call is ignored because started is already set.
			if (safetyThread != null) {
				// If this run is actually called then we do not need the safety.
				safetyThread.interrupt();
			}
			try {
				// Give the ESLs time to display the new page before updating them.
				log.debug("L67202 : Performing post transmission sleep: {} ms. Timed Update.", postTransmissionDelayTime);
				// The delay is 0 when executeNow started the thread, so in that case the addressed
				// update follows at once.
				Thread.sleep(postTransmissionDelayTime);
			} catch (InterruptedException ex) {
				log.debug("L67181 : Thread interupted.");
			}

			log.debug("L67203 : Initiating addressed set base page request");
			// The set is shared across all items of this run, so a barcode linked to several
			// changed items gets at most one request.
			Set<ValidESLBarcode> eslExclusion = new HashSet<>();
			try {
			for (Map<ItemPropertyName, ItemPropertyValue> properties : itemDelayed) {
				// Reads the item id from the map under the system-defined ITEMID property id.
				String itemId = properties.get(itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId()).getValue();
				Item item = null;
				try {
					item = itemService.getItem(new ValidItemId(itemId));
				} catch (ItemNotExistException exc) {
					int i = 0;
				}
				// The update request holds all delayed property values for the item.
				ItemUpdateRequest itemUpdateRequest = new ItemUpdateRequest(new ValidItemId(itemId), properties);
				String validFrom = null;

				// Need to discard valid from property since this is a set in future value.
				ItemPropertyId id = itemPropertyService.getProperty(SystemDefinedItemProperty.VALID_FROM).getId();
				if (itemUpdateRequest.containsProperty(id)) {
					validFrom = itemUpdateRequest.removeProperty(id);
				}

				// The update is applied before the delayed record is deleted.
				executeUpdate(itemUpdateRequest, item, eslExclusion);

				// The delayed record is deleted only when a valid-from value was removed from the
				// request, using the id and timestamp pair as its key.
				if (validFrom != null) {
					itemService.deleteItemDelayed(itemId, validFrom);
				}
			}

			} finally {
			// We can now release the lock we've finished updating all ESLs.
			synchronized (semaphore) {
				// This runs in finally, so the loop thread is released even if an item throws
				// partway through the list.
				log.debug("L67204 : Releasing Item Delayed worker thread");
				doingItemUpdate.set(false);
				semaphore.notifyAll();
			}
			}
		}

		/**
		 * Timer thread: it sleeps for the given milliseconds, swallows an interrupt, and then
		 * tries to start the updater.
		 */
		private class Safety extends Thread {
			private final int time;
			public Safety(int time) {
				super("Item Delayed safety");
				this.time = time;
			}

			@Override
			public void run() {
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) { }
				// Setting this to null keeps the updater's run method from interrupting a timer
				// that has already woken.
				safetyThread = null;
				execute();
			}
		}
	}

	/**
	 * Applies one item update and queues a label request for each linked ESL. It returns without
	 * queuing anything when the update throws one of the listed exceptions, reports no change, or
	 * the item has no links.
	 */
	private void executeUpdate(ItemUpdateRequest oItemUpdateRequest, Item oldItem, Set<ValidESLBarcode> eslExclusion) {
		ItemUpdateInfo info;
		try {
			info = itemService.updateItem(oItemUpdateRequest, oldItem, null);
		} catch (ItemException | ItemSicException | ItemSicIdExistsAsItemException | ItemNameException e) {
			return;
		}

		if ( !info.isItemChanged() ) {
			return;
		}
		Collection<MultiLink> multiLinks = plSubsystem.getMultiLink(oItemUpdateRequest.getItemId());
		if ( multiLinks.isEmpty() ) {
			return;
		}

		for ( MultiLink multilink : multiLinks ) {
			ValidESLBarcode barcode = multilink.getBarcode();

			// A null set turns off de-duplication. Otherwise the first item that reaches a barcode
			// claims it for this run.
			if (eslExclusion != null) {
				if (eslExclusion.contains(barcode)) {
					continue;
				} else {
					eslExclusion.add(barcode);
				}
			}

			TransmissionPriority prio = TransmissionPriority.UpdateBatch;
			PLRequestType cmd = PLRequestType.UPDATE;
			// ESLs that support page switching get an addressed set-base-page request with its own
			// batch priority. Others get a plain UPDATE at update-batch priority.
			if (PricerLabel.isPageSwitchingSupported(barcode, devCap)) {
				cmd = PLRequestType.SETBASEPAGE_ALTERNATE_PRICE_PAGE;
				prio = TransmissionPriority.AddressedSetBasepageBatch;
			}

			PLRequest plRequest = new PLRequest(cmd, barcode, prio);
			plRequest.setModelId(multilink.getModelId());
			plRequest.setSubcell(multilink.getSubcell());
			plRequest.setPriceChanged(info.isPriceChanged());

			// Only the set-base-page command carries command data, built with the flag set to
			// true.
			if (cmd == PLRequestType.SETBASEPAGE_ALTERNATE_PRICE_PAGE) {
				plRequest.setCommandData(new PLRequestTypeDataSetBasePage(true));
			}

			PLRequestQueue.getInstance().add(plRequest);
		}
	}
}
