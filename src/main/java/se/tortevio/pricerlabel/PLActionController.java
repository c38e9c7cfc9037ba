package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.cloud.CloudLabelUpdateService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.request.PLRequestTypeDataEslProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLinkProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataShowViewDM;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;
import se.tortevio.r3_3.remote.RemoteIRKey;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Used by services that desire to take actions using the PL.
 *
 */
@Component("PLActionController")
public class PLActionController {

	private static final Logger log = LogManager.getLogger(PLActionController.class);

	private final ItemServiceInternal itemService;
	private final SubcellServiceInternal subcellService;
	private final CloudLabelUpdateService cloudLabelUpdateService;
	private final ItemPropertyServiceInternal itemPropertyService;

	@Autowired	@Qualifier("PLDBManager")
	private PLDBManager pldbManager;

	@Autowired
	public PLActionController(final ItemServiceInternal itemService, final SubcellServiceInternal subcellService,
							  final CloudLabelUpdateService cloudLabelUpdateService, final ItemPropertyServiceInternal itemPropertyService) {
		this.itemService = itemService;
		this.subcellService = subcellService;
		this.cloudLabelUpdateService = cloudLabelUpdateService;
		this.itemPropertyService = itemPropertyService;
	}

	/**
	 * This method is used to refresh the PL
	 * @param isInteractive = true if it should prio update above batch updates
	 */
	public void refreshPL(final boolean isInteractive) {
		final PLRefreshController plRefreshController = new PLRefreshController(subcellService);
		// The cache is cleared before refreshing so rendering reads current item data.
		itemService.clearItemCache();
		plRefreshController.refresh(isInteractive);
	}

	/**
	 * This method perform a forceupdate on an esl immediately with the provided priority.
	 *
	 * @param barcode The barcode of the ESL to perform update to.
	 * @param priority The priority to perform the updated with.
	 */
	public void forcedUpdate(final ValidESLBarcode barcode, final TransmissionPriority priority) {
		// The link is used without a null check, so the barcode must have a link.
		final MultiLink link = pldbManager.getMultiLink(barcode, subcellService);

		// Clear item cache, to make sure that any updated item properties
		// will be used for rendering, since this is an update.
		link.getUniqueItemLinks().forEach(itemService::removeItemFromCache);

		ForcedUpdateController.forcedUpdate(link, priority);
	}

	/**
	 * This method will invoke force update all with the provided priority.
	 *
	 * @param priority The priority to perform the update with.
	 */
	public void forcedUpdateAll(final TransmissionPriority priority) {
		// Clear item cache, to make sure that any updated item properties
		// will be used for rendering, since this is an update.
		itemService.clearItemCache();
		ForcedUpdateController.forcedUpdateAll(priority);
	}

	/**
	 * This method perform a forced update to all ESL labels that is marked for forceupdate or wfu.
	 *
	 * @param updatePriority The priority to perform the updates with.
	 */
	public void fuAllFailedAndWfu(final TransmissionPriority updatePriority) {
		ForcedUpdateController.fuAllFailedAndWfu(updatePriority);
	}

	/**
	 * This method is used to complete the initiated unlinks.
	 */
	public void completeInitiatedUnlinks() {
		// This local shadows the injected field, so the labels pending unlink come from the
		// getSingletonX instance.
		final PLDBManager pldbManager = PLDBManager.getSingletonX();

		// Queue an unlink request on the back office subcell for every label pending unlink.
		for (final String sbar : pldbManager.getLabelsForUnlink().keySet()) {
			// The try is per barcode, so one malformed stored barcode is logged and skipped while
			// the rest are still queued.
			try {
				final ValidESLBarcode barcode = new ValidESLBarcode(sbar);
				// Every unlink request goes to the back office subcell, not the subcell the label
				// is linked on.
				final Subcell homeSubcell = subcellService.getBackOfficeSubcell();

				final PLRequest request = new PLRequest(PLRequestType.UNLINK_INIT_FINDING_LINKED, barcode,
						TransmissionPriority.UnlinkBatch);
				request.setSubcell(homeSubcell);

				final PLRequestQueue requestQueue = PLRequestQueue.getInstance();
				requestQueue.add(request);
			} catch (final InvalidBarcodeException e) {
				log.error("E42348 : Internal error - exception in RefreshPLForUnlink ", e);
			}
		}
	}

	/**
	 * This method is used to resume roaming P-Labels.
	 */
	public void resumePLRoaming() {
		// Copying into a local list means the loop walks this snapshot, not the collection the
		// manager returned.
		final List<MultiLink> roamingPLs = new ArrayList<>();
		roamingPLs.addAll(pldbManager.getLinksWithState(ESLState.ROAMING));

		for (final MultiLink link : roamingPLs) {
			resumePLRoaming(link.getBarcode(), link.getModelId(), link.getSubcell());
		}
	}

	/**
	 * This method is used to resume roaming P-Labels for a specific barcode, model id and subcell.
	 * @param barcode = The label to act on
	 * @param model = The label's model id
	 * @param subcell = The subcell to send the roaming request to.
	 */
	private void resumePLRoaming (final ValidESLBarcode barcode, final ConfigId model,
								  final Subcell subcell) {
		// Each roaming label gets its own request, sent to its recorded subcell with its model id.
		final PLRequest request = new PLRequest(PLRequestType.ROAMING, barcode, TransmissionPriority.Roaming);
		request.setModelId(model);
		request.setSubcell(subcell);
		PLRequestQueue.getInstance().add(request);
	}

	/**
	 * This method is responsible for adding a request to snooze all P-Labels for a specific amount of time.
	 *
	 * @param time The amount of time to snooze all P-Labels for.
	 */
	public void snoozePLs(final long time) {
		// No barcode is given; the request addresses labels by display type, here SEGMENT.
		final PLRequest request = new PLRequest(PLRequestType.SNOOZE,
				TransmissionPriority.JobsBatch,
				EslDisplayType.SEGMENT);

		request.setCommandData(new PLRequestTypeDataTime(time));
		PLRequestQueue.getInstance().add(request);
	}

	/**
	 * This method is responsible for returning all linked labels
	 * @return a list of all linked labels.
	 */
	public List<ValidESLBarcode> getAllLinkedLabels() {
		return new ESLSubsetServiceImpl(new ESLSubsetServiceDBManagerImpl()).getSubset(null, ESLSubset.ALL_LINKED, false);
	}

	/**
	 * This operation is intended to set the ESL properties supplied by the caller.
	 *
	 * @param barcode the ESL to set properties.
	 * @param eslProperties the properties to set. Can contain four properties which are optional:
	 * 						LabelType
	 * 						OffsetLeftRight
	 * 						OffsetUpDown
	 * 					 	Orientation
	 * @param lifeCycleCallbacks the life cycle callback to inform the requester about the status of the command. Set to null if
	 * 							command is of batch priority.
	 * @param isInteractive is true if the ESL update should be performed as interactive (high prio)
	 * 						or as regular update (low priority).
	 * @return Code indicating command status
	 * 			List of PropertyValue objects with the updated properties: "LabelType"
	 * 																		"OffsetLeftRight"
	 * 																		"OffsetUpDown"
	 * 																		"Orientation"
	 * 			Code indicating command status:
	 * 						ERROR_NO_LINK = No such ESL
	 * 						ERROR_PROPERTY_FORMAT = Malformed property value for anyone of the set properties
	 * 						PENDING = Update accepted but will be executed later
	 */
	public ResultCode updateESL(final ValidESLBarcode barcode,
								final List<PropertyValue> eslProperties,
								final PLLifeCycleCallbacks lifeCycleCallbacks,
								final boolean isInteractive) {

		final MultiLink link = PricerLabelServiceImpl.getSingleton().getMultiLink(barcode);

		if (link == null) {
			return ResultCode.ERROR_NO_LINK;
		}
		else if (!itemPropertyService.validatePositionProperties(eslProperties)) {
			lifeCycleCallbacks.postChecks(
					new PLLifeCycleCallbacks.PostCheckResponse(
							ResultCode.ERROR_PROPERTY_FORMAT,
							ESLState.OK,
							null));
			return ResultCode.ERROR_PROPERTY_FORMAT;
		}

		// The properties request is queued before the UPDATE below, with the same priority: Update
		// when interactive, otherwise UpdateBatch. Only this request carries the caller's
		// callbacks.
		PLRequest plRequest = new PLRequest(PLRequestType.UPDATE_ESL_PROPERTIES,
				link.getBarcode(),
				isInteractive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);

		plRequest.setCommandData(new PLRequestTypeDataEslProperties(eslProperties));
		plRequest.setLifeCycleCallbacks(lifeCycleCallbacks);
		PLRequestQueue.getInstance().add(plRequest);

		// The follow-up UPDATE takes model id and subcell from the stored link.
		plRequest = new PLRequest(PLRequestType.UPDATE,
				link.getBarcode(),
				isInteractive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
		plRequest.setModelId(link.getModelId());
		plRequest.setSubcell(link.getSubcell());
		// The label is registered for cloud submission before the UPDATE is queued.
		cloudLabelUpdateService.addLabelForSubmission(link.getBarcode());

		PLRequestQueue.getInstance().add(plRequest);
		// PENDING only means both requests were queued; the outcome arrives later through the
		// callbacks.
		return ResultCode.PENDING;
	}

	/**
	 * This operation is intended to set the ESL properties supplied by the caller.
	 *
	 * @param barcode the ESL to set properties.
	 * @param itemId the item to modify link properties for
	 * @param eslProperties the properties to set. Only fixed properties are allowed:
	 * 						OffsetLeftRight
	 * 						OffsetUpDown
	 * 					 	Orientation
	 * @param lifeCycleCallbacks the life cycle callback to inform the requester about the status of the command. Set to null if
	 * 							command is of batch priority.
	 * @param isInteractive is true if the ESL update should be performed as interactive (high prio)
	 * 						or as regular update (low priority).
	 * @return Code indicating command status
	 * 			List of PropertyValue objects with the updated properties: "OffsetLeftRight"
	 * 																		"OffsetUpDown"
	 * 																		"Orientation"
	 * 			Code indicating command status:
	 * 						ERROR_NO_LINK = No such ESL
	 * 						ERROR_LINK_DOES_NOT_EXIST = Non existent link for the given item
	 * 						PENDING = Update accepted but will be executed later
	 */
	public ResultCode updateLink(final ValidESLBarcode barcode,
								 final ValidItemId itemId,
								 final List<PropertyValue> eslProperties,
								 final PLLifeCycleCallbacks lifeCycleCallbacks,
								 final boolean isInteractive) {
		final MultiLink link = PricerLabelServiceImpl.getSingleton().getMultiLink(barcode);

		// Nothing is queued unless the barcode has a link and one of its item links has a master
		// id equal to itemId.
		if (link == null) {
			return ResultCode.ERROR_NO_LINK;
		}
		else if (link.getUniqueItemLinks()
				.stream()
				.noneMatch(linkItem -> linkItem.getMasterId().equals(itemId.getItemId())))
			return ResultCode.ERROR_LINK_DOES_NOT_EXIST;


		PLRequest plRequest = new PLRequest(PLRequestType.UPDATE_LINK_PROPERTIES,
				link.getBarcode(),
				isInteractive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);

		// The item id travels with the properties, so only that item's link is changed.
		plRequest.setCommandData(new PLRequestTypeDataLinkProperties(eslProperties, itemId));
		plRequest.setLifeCycleCallbacks(lifeCycleCallbacks);
		PLRequestQueue.getInstance().add(plRequest);

		plRequest = new PLRequest(PLRequestType.UPDATE,
				link.getBarcode(),
				isInteractive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
		plRequest.setModelId(link.getModelId());
		plRequest.setSubcell(link.getSubcell());
		cloudLabelUpdateService.addLabelForSubmission(link.getBarcode());

		PLRequestQueue.getInstance().add(plRequest);
		return ResultCode.PENDING;
	}

	/**
	 * This operation is used to update the keycode for an Esl Label.
	 *
	 * @param keycode The keycode to set for the labels.
	 */
	public void updateESLKeyCode(final String keycode) {
		try {
			// Any exception is logged and swallowed, so the caller gets no failure signal.
			pldbManager.updateESLKeyCode(keycode);
		} catch (final Exception e) {
			log.error("E43994 : Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * This operation is used to get the list of IRKeys that have been linked.
	 *
	 * @return the linked IR keys
	 */
	public ArrayList<RemoteIRKey> getAllLinkedIRKeys() {
		return pldbManager.getAllLinkedIRKeyList();
	}

	/**
	 * This method is used to forceupdate the IR key of the label.
	 *
	 * @param barcode The barcode for the label to force update.
	 * @param subcell the subcell of this barcode
	 * @param priority The priority to perform the forceupdateIR key.
	 */
	public void forceUpdateIRKey(final ValidESLBarcode barcode, final Subcell subcell, final TransmissionPriority priority) {
		ForcedUpdateController.forceUpdateIRKey(barcode, subcell, priority);
	}

	/**
	 * This method refresh the items linked to this unique link with a high priority.
	 *
	 * @param itemId The item id of the link to refresh.
	 */
	public void refreshLinkedPLs(final ValidItemId itemId) {
		itemService.removeItemFromCache(itemId);
		final PLRefreshController plRefreshController = new PLRefreshController(subcellService);
		// The second argument requests the high priority described above.
		plRefreshController.refreshLinkedPL(itemId, true);
	}

	/**
	 * This method is used to retrieve the list of intended esls that should
	 * show the dm based on the provided view dm id.
	 * @param viewId The view id to retrieve esls from
	 * @return a list of intended esl barcodes to which the dm page should be displayed.
	 */
	public List<ValidESLBarcode> getESLsFromViewId (final ConfigId viewId){
		return DMPLDBManager.getSingleton().getESLsFromViewId(viewId);
	}

	/**
	 * This method is used to set the base page to the view page that matches the provided view id.
	 * @param viewId The view id to be displayed.
	 * @param esls The list of Esls to display the view page.
	 */
	public void setBasePage (final ConfigId viewId, final List<ValidESLBarcode> esls ){
		for (final ValidESLBarcode barcode : esls) {
			final PLRequest request = new PLRequest(PLRequestType.SETBASEPAGE_VIEWBASED, barcode, TransmissionPriority.JobsBatch);

			// The link is used without a null check, so every barcode in the list must be linked.
			// An empty list queues nothing.
			final MultiLink mlink = pldbManager.getMultiLink(barcode, subcellService);

			request.setCommandData(new PLRequestTypeDataShowViewDM(viewId));
			request.setModelId(mlink.getModelId());
			PLRequestQueue.getInstance().add(request);
		}
	}

	/**
	 * This method is used to set the base page to the active price page.
	 * @param esls The list of ESLs to display the active price page on.
	 */
	public void setBasePageToActivePricePage(final List<ValidESLBarcode> esls ) {
		for (final ValidESLBarcode barcode : esls) {
			final PLRequest request = new PLRequest(PLRequestType.SETBASEPAGE_ACTIVE_PRICE_PAGE, barcode, TransmissionPriority.JobsBatch);

			final MultiLink mlink = pldbManager.getMultiLink(barcode, subcellService);

			request.setModelId(mlink.getModelId());
			PLRequestQueue.getInstance().add(request);
		}
	}

	/**
	 * This method is used to display a DM on all intended esls for the requested interval of time.
	 * @param time The amount of time to display the info-page
	 * @param infoPage The info page to display for the requested amount of time.
	 */
	public void showTempViewPageForDM(final long time, final byte infoPage){
		// No barcode is given; the request addresses labels of display type DM.
		final PLRequest request = new PLRequest(		PLRequestType.SHOW_VIEW_D2_DM,
				TransmissionPriority.JobsBatch,
				EslDisplayType.DM);
		request.setCommandData(new PLRequestTypeDataTime(time));
		// No response is awaited for this request.
		request.setIgnoreResponse(true);
		request.setCommandData(new PLRequestTypeDataRegister(infoPage));

		PLRequestQueue.getInstance().add(request);
	}

	/**
	 * This method is used to refresh the items linked to this unique link with a high priority.
	 *
	 * @param barcode The barcode of the link to refresh.
	 */
	public void refreshLinkedPLs(final ValidESLBarcode barcode) {
		// The link must exist; only its items are evicted from the cache before the refresh.
		final MultiLink link = pldbManager.getMultiLink(barcode, subcellService);

		// Clear item cache, to make sure that any updated item properties
		// will be used for rendering, since this is an update.
		link.getUniqueItemLinks().forEach(itemService::removeItemFromCache);

		final PLRefreshController plRefreshController = new PLRefreshController(subcellService);
		plRefreshController.refreshLinkedPL(link, true);
	}
}
