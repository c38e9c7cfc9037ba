/*
 * Runs as a worker that takes lists of overlay print requests from PrintQueue and prints them.
 * Each list is grouped by printer name and sticker size. Each request's item is fetched and
 * rendered as one overlay drawing per copy into that printer's book, and each group is printed
 * with one call. The outcome updates the stored requests that belong to batches, and these are
 * merged back through OverlayDBManager once the whole list is done.
 */
package se.tortevio.printstickers;

import java.awt.Dimension;
import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.commons.web.StickerSize;
import se.tortevio.esl.image.PrintableDrawing;
import se.tortevio.esl.image.shapes.OverlayDrawing;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PLRequestWaitererNoOp;
import se.tortevio.serverapi.enums.PrintState;

@Service("PrintDispatcher")
public class PrintDispatcher implements Runnable {

	private static final Logger log = LogManager.getLogger(PrintDispatcher.class);
	private final PrintQueue pq;
	private final PrinterConfigurationServiceInternal printConfigService;
	private final EslFileService eslFileService;
	private final ItemServiceInternal itemService;
	private final ESLConfigurationServiceInternal configurationService;

	@Autowired
	public PrintDispatcher(PrintQueue pq, EslFileService fileService,
			PrinterConfigurationServiceInternal printConfigService, ItemServiceInternal itemService,
			ESLConfigurationServiceInternal configurationService) {
		this.pq = pq;
		this.eslFileService = fileService;
		this.printConfigService = printConfigService;
		this.itemService = itemService;
		this.configurationService = configurationService;

	}

	@Override
	public void run() {

		// The loop never exits; an exception is logged so one bad batch does not stop later ones.
		while (true) {
			try {
				List<OverlayPrintRequest> printBatch = pq.waitForElement();
				printBatch(printBatch);
			} catch (Exception e) {
				log.error("E80043 : Exception in processing print request.", e);
			}
		}
	}

	private OverlayDrawing loadPrintRequestData(Dimension size, OverlayPrintRequest printRequest, Item item) {
		ESLModel model = printRequest.getModel();
		ESLFieldGenerator fg = PricerApplicationContextHolder.getBean(ESLFieldGenerator.class);
		// Field data for the model's overlay view is built from the item's link order map, with no
		// extra values, default properties, NeverTransmit priority and a no-op waiter.
		ESLFieldData fd = fg.generateESLData(null, model, model.getOverlayView(),
				ESLFieldGenerator.LinkOrderMapBuilder.build(item), Collections.emptyMap(), new ESLProperties(),
				TransmissionPriority.NeverTransmit, false, new PLRequestWaitererNoOp());

		return new OverlayDrawing(size, fd, eslFileService);
	}

	public PrintModelConfiguration getPrintModel(OverlayPrintRequest printRequest) {

		// A null host name becomes an empty string before the host settings are looked up.
		java.lang.String hostName = "";
		if (printRequest.getHostname() != null)
			hostName = printRequest.getHostname();

		List<PrintModelConfiguration> rec = printConfigService.getHostNameSetting(hostName);
		return printConfigService.getPrintModel(rec, printRequest.getModel());
	}

	private void printBatch(List<OverlayPrintRequest> batch) {

		if (batch.isEmpty())
			return;

		List<PrintOverlayRequest> changedList = new LinkedList<PrintOverlayRequest>();

		Map<PrinterDetails, List<OverlayPrintRequest>> printListsContainer = sortRequestsToPrinters(batch);

		for (PrinterDetails printerDetails : printListsContainer.keySet()) {
			GeneralPrinter printer;
			try {
				// An unknown printer name surfaces as IllegalArgumentException, and that whole
				// group is skipped without any print state update.
				printer = new GeneralPrinter(printerDetails.getPrinterName());
			} catch (IllegalArgumentException e) {
				log.error("E90071 : printer" + printerDetails.getPrinterName() + "could not be found");
				continue;
			}
			for (OverlayPrintRequest printRequest : printListsContainer.get(printerDetails)) {

				int numOfCopies = printRequest.getDbPrintRequest().getNoOfCopies();
				// Zero or negative copy counts still print once, so noOfCopies 0 gives one drawing
				// and 3 gives three.
				if (numOfCopies < 1)
					numOfCopies = 1;

				Item item;
				try {
					item = itemService.getItem(printRequest.getItemId());
				} catch (ItemNotExistException e) {
					log.error("E90004 : Failed to fetch job request for item: {}", printRequest.getItemId().getMasterId(), e);
					// The skipped request stays in the group list, so savePrintState still marks
					// it with the group's print result.
					continue;
				}

				Dimension size;
				// Sticker size ID 0 means the overlay size of the model's ESL driver type is used;
				// any other ID uses the configured width and height.
				if (printerDetails.getStickerSize().getId() == 0) {
					size = configurationService.getModel(printRequest.getModelId()).getEslTypeForModel()
							.getDriverType().getOverlaySize();
				} else {
					size = new Dimension(printerDetails.getStickerSize().getWidth(),
							printerDetails.getStickerSize().getHight());
				}

				log.debug("D90070 : Add model {} for item {} to printer", printRequest.getModelId(),
						printRequest.getItemId());

				for (int iCounter = 0; iCounter < numOfCopies; iCounter++) {
					// The drawing is regenerated for every copy rather than reused.
					OverlayDrawing d = loadPrintRequestData(size, printRequest, item);
					printer.addToBook(new PrintableDrawing(d));
				}
			}

			// One print call per group, so all requests in the group share its success or failure.
			final boolean printSuccess = printer.print();
			savePrintState(changedList, printListsContainer.get(printerDetails), printSuccess);
		}
		// Changed requests from every group are merged in a single call, with no new requests to
		// add.
		OverlayDBManager.getSingleton().saveModifiedPrintRequests(changedList, null);
	}

	private void savePrintState(List<PrintOverlayRequest> changedList, List<OverlayPrintRequest> batch,
			boolean printSuccess) {

		for (OverlayPrintRequest printRequest : batch) {
			PrintOverlayRequest dbPrintReq = printRequest.getDbPrintRequest();
			// Only requests whose batch has a positive ID are updated and collected; the others
			// are left untouched.
			if (dbPrintReq.getBatchID().getBatchID() > 0) {
				if (printSuccess) {
					dbPrintReq.setLastPrintedTime(new Date());
					dbPrintReq.setPrintState(PrintState.STATE_PRINTED);
				} else {
					dbPrintReq.setPrintState(PrintState.STATE_PRINT_FAILURE);
					PrintBatchInfo batchInfo = dbPrintReq.getBatchID();
					batchInfo.setPrintingStatus(PrintState.STATE_PRINT_FAILURE);
					// On failure the batch is also marked and saved, once for each failed request
					// it contains.
					OverlayDBManager.getSingleton().saveBatch(batchInfo);
				}
				// Add dbPrintReq to changed list.
				changedList.add(dbPrintReq);
			}
		}

	}

	private Map<PrinterDetails, List<OverlayPrintRequest>> sortRequestsToPrinters(List<OverlayPrintRequest> batch) {
		Map<PrinterDetails, List<OverlayPrintRequest>> printListsContainer = new HashMap<>();
		String printerName = "";

		for (OverlayPrintRequest printRequest : batch) {
			PrintModelConfiguration printModel = getPrintModel(printRequest);
			// error in table if this is empty, set it
			if (printRequest.getDbPrintRequest().getModelID().intValue() == 0) {
				// The model from the host configuration is written onto the stored request, and
				// the merge after printing saves it.
				printRequest.getDbPrintRequest().setModelID(printModel.getModel());
			}
			printerName = printModel.getPrinter();
			StickerSize sickerSize = printModel.getStickerSize();
			// A printer ID on the request overrides the configured printer, but the sticker size
			// still comes from the configuration.
			if (printRequest.getPrinterId() != null && !printRequest.getPrinterId().isEmpty()) {
				printerName = printRequest.getPrinterId();
			}
			PrinterDetails printer = new PrinterDetails(printerName, sickerSize);
			// Lombok equality on both name and size puts requests with the same printer and equal
			// sticker size into one list.
			if (!printListsContainer.containsKey(printer)) {
				printListsContainer.put(printer, new LinkedList<OverlayPrintRequest>());
			}
			printListsContainer.get(printer).add(printRequest);
		}
		return printListsContainer;
	}

	@Getter
	@EqualsAndHashCode
	class PrinterDetails {
		String printerName;
		StickerSize stickerSize;
		@ConstructorProperties({ "printerName", "stickerSize" })
		public PrinterDetails(String printerName, StickerSize stickerSize) {
			this.printerName = printerName;
			this.stickerSize = stickerSize;
		}
	}
}
