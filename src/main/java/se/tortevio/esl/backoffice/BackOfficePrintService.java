/*
 * Collects back-office print requests and, when a batch is queued, turns them into overlay sticker
 * print requests that go to the sticker service as one PFI batch. print(BackOfficePrint) only
 * appends to a shared list; queuePrintBatch sends the list and then clears it. Each request's
 * model, printer name and copy count come from its item properties, with the default print model
 * as the fallback. Each request gets lifecycle callbacks, which are fired with an error code when
 * the request fails, and every request's callbacks are fired with success once the batch is
 * submitted.
 */
package se.tortevio.esl.backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.jpa.entity.backoffice.BackOfficePrint;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.printstickers.OverlayPrintRequest;
import se.tortevio.printstickers.PfiPrintQueue;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;

@Service("BackOfficePrintService")
class BackOfficePrintService extends AbstractBackOfficeCommandService {
	private static final Logger log = LogManager.getLogger(BackOfficePrintService.class);

	@Autowired
	private ItemServiceInternal itemService;

	@Autowired
	private ItemPropertyServiceInternal itemPropertyService;

	@Autowired
	private ESLConfigurationServiceInternal configService;

	@Autowired
	private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

	@Autowired
	private PrinterConfigurationServiceInternal printConfigService;

	@Autowired
	private StickersServiceInternal stickerService;

	@Autowired
	private DateTimeService dateTimeService;

	private List<BackOfficePrint> printRequestList = new ArrayList<>();


	void print(BackOfficePrint backofficePrint) {
		this.printRequestList.add(backofficePrint);
	}

	void queuePrintBatch() {
		print(this.printRequestList);
		// If print throws, this line is not reached, so the requests stay in the list for the next
		// call.
		this.printRequestList.clear();
	}

	private void print(List<BackOfficePrint> backofficePrintList) {
		PfiPrintQueue printQueue = new PfiPrintQueue();
		Map<Long, BackOfficePlLifeCycleCallbacks> callbackMap = new HashMap<>();

		for (BackOfficePrint backofficePrint : backofficePrintList) {

			BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficePrint);
			// Keyed by the print entry id so that the success pass below finds the same callbacks;
			// entries that share an id end up sharing the last callbacks created.
			callbackMap.put(backofficePrint.getId(), lifeCycleCallbacks);

			ESLModel modelId = null;
			int copies = 1;

			ItemPropertyId modelProp = itemPropertyService.getProperty(SystemDefinedItemProperty.MODEL).getId();
			ItemPropertyId printerNameProp = itemPropertyService.getProperty(SystemDefinedItemProperty.PRINTERNAME).getId();
			ItemPropertyId copiesProp = itemPropertyService.getProperty(SystemDefinedItemProperty.NUMBER_OF_LABELS).getId();

			String model = getProperty(backofficePrint, modelProp);
			String printerName = getProperty(backofficePrint, printerNameProp);
			String noCopies = getProperty(backofficePrint, copiesProp);

			if (model != null) {
				modelId = configService.getModel(model);
			}
			// Falls back to the default print model when the item has no model property or its
			// value names no known model; with no default configured, ERROR_INVALID_MODEL is
			// reported and the request is skipped.
			if (modelId == null) {

				PrintModelConfiguration defualtPrintModel = printConfigService.getDefaultPrintModel();
				if (defualtPrintModel != null) {
					ConfigId confModelId = new ConfigId(defualtPrintModel.getModel());
					modelId = configService.getModel(confModelId);
				} else {
					log.error("L65302 : No default printer configuration present.");
					triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_MODEL);
					continue;
				}
			}

			// Copies default to 1; a value such as "3" gives 3, while an unparsable value like
			// "three" is logged and leaves 1.
			if (noCopies != null) {
				try {
					copies = Integer.parseInt(noCopies);
				} catch (NumberFormatException e) {
					log.error("E10113 : Cannot parse No: of copies [" + noCopies + "]", e);
				}
			}

			ValidItemId itemId = itemService.getValidItemId(backofficePrint.getItemId());
			OverlayPrintRequest req = validateAndPrint(itemId, modelId, copies, printerName, lifeCycleCallbacks);
			printQueue.add(req);
		}

		// All queued requests go to the sticker service as one batch, and only after that is
		// success reported for every entry in the list.
		stickerService.addPFIBatch(printQueue.getBatch());
		for (BackOfficePrint backofficePrint : backofficePrintList) {
			BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = callbackMap.get(backofficePrint.getId());
			triggerAllCallbacks(lifeCycleCallbacks, ResultCode.SUCCESS);
		}

	}

	/**
	 * Returns a request for the given model, copy count and printer when the item exists;
	 * otherwise it reports ERROR_ITEM_DOES_NOT_EXIST through the callbacks and returns null.
	 */
	private OverlayPrintRequest validateAndPrint(ValidItemId itemId, ESLModel modelId, int copies, String printerName, PLLifeCycleCallbacks lifeCycleCallbacks) {
		OverlayPrintRequest printReq = null;

		if (itemService.itemExists(itemId)) {
			log.info("I10116 : add print request for item Id " + itemId);
			// The model's id is converted to an Integer for the stored request, and each request
			// starts with a new, empty batch info.
			PrintOverlayRequest dbReq = new PrintOverlayRequest(new PrintBatchInfo(), itemId.getMasterId(), Integer.valueOf(modelId.getId().getId()));
			dbReq.setNoOfCopies(copies);
			dbReq.setCreatedTime(dateTimeService.getCurrentDate());

			printReq = new OverlayPrintRequest("", printerName, 0, dbReq);
		} else {
			log.info("I10122 : Invalid item ID in PRint : " + itemId);
			triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
		}
		return printReq;
	}

}
