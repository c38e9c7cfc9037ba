/*
 * Manages sticker (overlay) print batches for labels: it saves batches and their print requests
 * through OverlayDBManager, sends requests to the print queue, reads batches back with item names,
 * and detects overlay changes on labels so that automatic print requests can be queued.
 * saveStickers merges incoming requests into stored ones. printStickers and savePrintBatch build
 * on it. printStickers and addPFIBatch open a transaction with requireTransaction and always end
 * it. The in-memory changed-sticker store is cleared for a batch when that batch is deleted or
 * successfully queued.
 */
package se.tortevio.printstickers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.rnc.excpetion.RCEngineExecutionException;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PLRequestWaitererNoOp;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.enums.PrintState;
import se.tortevio.serverapi.print.IPrintRequest;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintBatchDetails;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.print.PrintResponse;

@Service("StickerService")
public class StickerServiceImpl extends TransactionBaseImpl
		implements StickersServiceInternal {
	private static final Logger log = LogManager.getLogger(StickerServiceImpl.class);

	/**
	 * Print queue that receives every request built for printing, both from printStickers and from
	 * automatic PFI printing in addPFIBatch.
	 */
	private final PrintQueue pq;
	private final ItemServiceInternal itemService;
	private final ESLConfigurationServiceInternal configService;
	private ChangedStickersService changedSticker;
	private ServerAlertServiceInternal alertService;
	private PricerLabelServiceInternal pricerLabelService;
	/**
	 * Queue that receives a label request and item id when generateAutoOverlay sees the overlay
	 * checksum change.
	 */
	private ChangedStickersQueue csQueue;

	/**
	 * Source of the PFI batch name prefix, the date pattern used as its suffix, and the auto-print
	 * switch.
	 */
	private final SystemParameterInternal systemParameter;

	@Autowired
	public StickerServiceImpl(PrintQueue pq, ItemServiceInternal itemService,
			ESLConfigurationServiceInternal configService, ServerAlertServiceInternal serverAlertService,
			PricerLabelServiceInternal pricerLabelService,
			ChangedStickersService changedSticker, ChangedStickersQueue csQueue,
			SystemParameterInternal systemParameter) {
		this.itemService = itemService;
		this.configService = configService;
		alertService = serverAlertService;
		this.pricerLabelService = pricerLabelService;
		this.pq = pq;
		this.changedSticker = changedSticker;
		this.csQueue = csQueue;
		this.systemParameter = systemParameter;
	}

	/**
	 * Builds an unsaved batch header, or returns null for a null or empty request list before it
	 * touches getBatchModel, which reads the first element. A null or empty name becomes
	 * "Default". The batch date is the current time. releaseEntityManager runs in finally on both
	 * paths, including the early null return.
	 */
	private PrintBatchInfo genPrintBatchInfo(String batchName, List<IPrintRequest> requests,
			PrintState nStatus, String userID) {
		try {
			if (requests == null || requests.isEmpty()) {
				return null;
			}
			PrintBatchInfo overlayBatchInfo = new PrintBatchInfo();
			if (batchName == null || batchName.isEmpty()) {
				batchName = "Default";
			}
			overlayBatchInfo.setBatchName(batchName);
			overlayBatchInfo.setBatchDate(new Date());
			overlayBatchInfo.setPrintingStatus(nStatus);
			overlayBatchInfo.setModelID(getBatchModel(requests));
			overlayBatchInfo.setUserID(userID);
			return overlayBatchInfo;
		} finally {
			releaseEntityManager();
		}
	}

	/**
	 * A batch with mixed models is stored with model id 0. Otherwise it takes the first request's
	 * model id. For example, models 5, 5 and 7 give 0, and models 5 and 5 give 5. The list must
	 * not be empty.
	 */
	private int getBatchModel(List<IPrintRequest> requests) {
		return isModelMixed(requests)?0:requests.get(0).getModelId().getId();
	}

	/**
	 * Any list with fewer than two requests counts as unmixed. Longer lists compare each model
	 * with the first using equals, so the first mismatch returns true.
	 */
	private boolean isModelMixed(List<IPrintRequest> requests) {
		if (requests.size() < 2) {
			return false;
		}
		ConfigId model = requests.get(0).getModelId();
		for (IPrintRequest req:requests) {
			if (!model.equals(req.getModelId())) {return true;}
		}
		return false;
	}

	@Override
	public PrintBatch getPrintBatch(int batchId) {
		// Returns null for an unknown id. The returned batch has only id, name, user and the
		// stored requests. Both string arguments, the null arguments and the start position 0 are
		// left empty.
		PrintBatchInfo batchInfo= OverlayDBManager.getSingleton().getPrintBatchInfoObj(batchId);
		if(batchInfo == null) {
			return null;
		}
		List<PrintRequest> printResponses=new ArrayList<>(getPrintBatchInfo(batchInfo.getBatchID()));
		return new PrintBatch(batchId, batchInfo.getBatchName(), null, null, 0, batchInfo.getUserID(), printResponses);
	}

	@Override
	public List<PrintBatch> getAllPrintBatches() {
		try {
			List<PrintBatch> printBatches = new ArrayList<>();
			for (PrintBatchInfo pbi : OverlayDBManager.getSingleton().getAllBatches()) {
				// Each stored batch is loaded with its full request list, so one request query
				// runs per batch. releaseEntityManager then runs once after the loop.
				List<PrintRequest> printResponses=new ArrayList<>(getPrintBatchInfo(pbi.getBatchID()));
				printBatches.add(new PrintBatch(pbi.getBatchID(), pbi.getBatchName(), null, null, 0, pbi.getUserID(), printResponses));
			}
			return printBatches;
		} finally {
			releaseEntityManager();
		}
	}

	@Override
	public List<PrintBatchDetails> getAllPrintBatchDetails() {
		try {
			List<PrintBatchDetails> lstBatches = new LinkedList<>();
			for (PrintBatchInfo batchInfo:OverlayDBManager.getSingleton().getAllBatches()) {
				// The overlay count is the size of the stored request list for the batch, fetched
				// separately for each batch.
				int numOfOverlays = OverlayDBManager.getSingleton().getPrintBatchInfo(batchInfo.getBatchID()).size();
				lstBatches.add(new PrintBatchDetails(batchInfo.getBatchID(),batchInfo.getBatchName(),batchInfo.getBatchDate(),new ConfigId(batchInfo.getModelID().intValue()),numOfOverlays,batchInfo.getPrintingStatus(),batchInfo.getUserID()));
			}
			return lstBatches;
		} finally {
			releaseEntityManager();
		}
	}

	@Override
	public List<PrintResponse> getPrintBatchInfo(int batchId) {
		try {
			List<PrintResponse> lstResponses=new LinkedList<>();
			for(PrintOverlayRequest printReq: OverlayDBManager.getSingleton().getPrintBatchInfo(batchId)) {
				ConfigId modelID = new ConfigId(printReq.getModelID().intValue());
				String itemName = "";
				try {
					// Item name lookup failures are logged and the request is still returned, with
					// an empty item name.
					itemName = itemService.getItem(new ValidItemId(printReq.getItemID()))
							.getItemPropertyString(SystemDefinedItemProperty.ITEM_NAME);
				} catch (ItemException e) {
					log.error("E90031 : problem in getting item name", e);
				}
				lstResponses.add(new PrintResponse(printReq.getRequestID(), new ItemId(printReq.getItemID()), modelID, printReq.getNoOfCopies().intValue(), itemName, printReq.getPrintState(), printReq.getLastPrintedTime(),printReq.getCreatedTime()));
			}
			return lstResponses;
		} finally {
			releaseEntityManager();
		}
	}

	@Override
	public void deletePrintBatches(List<Integer> batchIds) {
		// Stored rows are deleted first, then the matching changed-sticker entries are dropped
		// from memory. The ids are not checked here.
		OverlayDBManager.getSingleton().deletePrintBatches(batchIds);
		deleteChangedOverlayBatches(batchIds);
	}
	
	private void deleteChangedOverlayBatches(List<Integer> batchIds){
		for(Integer batchId: batchIds) {
			changedSticker.removeChangedStickerBatchFromMemory(batchId);
		}		
	}

	@Override
	public List<PrintOverlayRequest> saveStickers(PrintBatch batch) throws PrintStickersException {
		if(batch == null) {
			throw new PrintStickersException("The PrintBatch object is null");
		}
		int batchId = batch.getBatchId();
		if( batch.getRequests() == null) {
			throw new PrintStickersException("The PrintBatch is empty, PrintRequests has not been loaded.");
		}

		List<PrintRequest> verifyRequests = batch.getRequests();
		// Null model ids are replaced with model 0 directly on the caller's request objects, so
		// the later getModelId().getId() calls cannot fail on them.
		verifyRequests.stream().filter(v->v.getModelId()==null).forEach(v->v.setModelId(new ConfigId(0)));
		// Works on a copy, so removing matched requests below leaves the caller's list whole.
		List<PrintRequest> requests = new LinkedList<>(batch.getRequests());
		List<PrintOverlayRequest> lstChangedPrintReq = new LinkedList<>();
		List<PrintOverlayRequest> lstNewPrintReq = new LinkedList<>();

		PrintBatchInfo batchInfo;
		// Verify if the requests already exists in the DB
		if(batchId > 0) {
				List<PrintOverlayRequest> lstPrintReq = verifyPrintBatchInfoExist(batchId);
			for (PrintOverlayRequest dbRequest : lstPrintReq) {
				// An input request whose id matches a stored row overwrites that row's model and
				// copy count and marks it STATE_CHANGED. It is then removed from the copy, so it
				// is not also inserted as new. For example, stored ids 11 and 12 with inputs 11
				// and 0 give one changed row (11) and one new row. Row 12 is left as it was.
				for (PrintRequest inputReq : requests) {
					if (inputReq.getRequestId() == dbRequest.getRequestID()) {
						dbRequest.setModelID(inputReq.getModelId().getId());
						dbRequest.setNoOfCopies(inputReq.getNumOfCopies());
						dbRequest.setPrintState(PrintState.STATE_CHANGED);
						lstChangedPrintReq.add(dbRequest);
						requests.remove(inputReq);
						break;
					}
				}
			}
			batchInfo = OverlayDBManager.getSingleton().getPrintBatchInfoObj(batchId);
			// The batch model is recomputed from all incoming requests, not from the stored rows
			// that had no match.
			batchInfo.setPrintingStatus(PrintState.STATE_CHANGED);
			batchInfo.setModelID(getBatchModel(new LinkedList<>(batch.getRequests())));
		} else {
			batchInfo = genPrintBatchInfo(batch.getBatchName(), new LinkedList<>(batch.getRequests()), PrintState.STATE_NEW,batch.getUserID());

		}

		// Verify the item ids in new print requests are set
		for (PrintRequest inputReq : requests) {
			verifyItemIdExist(inputReq.getItemId());
			PrintOverlayRequest newReq = new PrintOverlayRequest(batchInfo, inputReq.getItemId().getItemId(), inputReq.getModelId().getId());
			newReq.setNoOfCopies(inputReq.getNumOfCopies());
			newReq.setPrintState(PrintState.STATE_NEW);
			newReq.setCreatedTime(new Date());
			lstNewPrintReq.add(newReq);
		}
		// The batch header is saved before its requests, which refer to it.
		OverlayDBManager.getSingleton().saveBatch(batchInfo);
		// add the changed requests and new request to DB
		OverlayDBManager.getSingleton().saveModifiedPrintRequests(lstChangedPrintReq,lstNewPrintReq);
		lstChangedPrintReq.addAll(lstNewPrintReq);
		return lstChangedPrintReq;
	}

	@Override
	public int savePrintBatch(PrintBatch batch) throws PrintStickersException {
		List<PrintOverlayRequest> savedRequests = saveStickers(batch);
		if (savedRequests != null && !savedRequests.isEmpty()){
			// All saved requests share one batch header, so the first one gives the batch id. An
			// empty result returns 0.
			PrintBatchInfo batchInfo = savedRequests.get(0).getBatchID();
			return batchInfo.getBatchID();
		} else {
			return 0;
		}
	}

	private void verifyItemIdExist(ItemId itemId) throws PrintStickersException {
		if (itemId == null || itemId.getItemId().isEmpty()) {
			throw new PrintStickersException("ItemID in new print request can't be empty");
		}
	}

	@Override
	public int printStickers(PrintBatch batch, boolean saveStickers) throws PrintStickersException {
		try {
			requireTransaction();
			if (batch == null) {
				throw new PrintStickersException("The PrintBatch object is null");
			}
			int retBatchID = 0;
			List<PrintOverlayRequest> savedRequests = null;
			if (saveStickers) {
				savedRequests = saveStickers(batch);
				if (savedRequests != null && !savedRequests.isEmpty()) {
					// Saving then marking the batch STATE_PRINTED happens inside the same
					// transaction, before the requests are queued.
					saveBatchPrinted(savedRequests.get(0).getBatchID());
					retBatchID = savedRequests.get(0).getBatchID().getBatchID();
				}
			}
			List<OverlayPrintRequest> requests = new LinkedList<>();
			// A batch with no request list is printed from its stored rows, and its header is
			// marked printed. A saved batch prints the rows just written. Otherwise the caller's
			// requests are printed without being stored.
			if (batch.getRequests() == null) {
				List<PrintOverlayRequest> dbRequests = verifyPrintBatchInfoExist(batch.getBatchId());
				saveBatchPrinted(dbRequests.get(0).getBatchID());
				for (PrintOverlayRequest dbReq : dbRequests) {
					requests.add(new OverlayPrintRequest(batch.getHostName(), batch.getPrinterName(),
							batch.getStartPosition(), dbReq));
				}
			} else if (savedRequests != null) {
				requests = generateSavedOverlaysRequests(batch, savedRequests);
			} else {
				requests = generateOverlaysRequests(batch);
			}
			try {
				// A queueing failure is logged and rethrown, so the transaction is rolled back. The
				// in-memory changed entry is cleared only when queueing succeeds.
				pq.add(requests);
				// Only a positive id refers to a stored batch that can have an in-memory changed
				// entry.
				if(batch.getBatchId() > 0 ){
					changedSticker.removeChangedStickerBatchFromMemory(batch.getBatchId());
				}
			} catch (Exception ex) {
				log.error("E90027 : Error in print overlay request: {}", ex.getMessage(), ex);
				throw new PrintStickersException("Error in print overlay request: " + ex.getMessage());
			}
			if (retBatchID == 0) {
				retBatchID = batch.getBatchId();
			}
			return retBatchID;
		} catch (Exception e) {
			log.error("E90064 : Failed to print the batch : {}", e.getMessage(), e);
			rollbackTransaction();
			throw e;
		} finally {
			endTransaction();
		}
	}
	
	/**
	 * Only a null result is treated as a missing batch. An empty list is returned as is.
	 */
	private List<PrintOverlayRequest> verifyPrintBatchInfoExist(int batchId) throws PrintStickersException {
		List<PrintOverlayRequest> dbRequests = OverlayDBManager.getSingleton().getPrintBatchInfo(batchId);
		if (dbRequests == null) {
			throw new PrintStickersException("the batchid " + batchId + " does not exist in the DB");
		}
		return dbRequests;

	}
	
	private void saveBatchPrinted(PrintBatchInfo batchInfo){
		batchInfo.setPrintingStatus(PrintState.STATE_PRINTED);
		OverlayDBManager.getSingleton().saveBatch(batchInfo);

	}

	/**
	 * Builds queue entries for printing without storing them. Each request gets its own new,
	 * unsaved batch header. Null model ids become model 0 on the caller's objects, and an empty
	 * item id throws before anything is queued.
	 */
	private List<OverlayPrintRequest> generateOverlaysRequests(PrintBatch batch) throws PrintStickersException {
		List<OverlayPrintRequest> internalRequests = new ArrayList<>();
		List<PrintRequest> requests = batch.getRequests();
		for (PrintRequest request : requests) {
			if (request.getModelId() == null) {
				request.setModelId(new ConfigId(0));
			}
			verifyItemIdExist(request.getItemId());

			PrintBatchInfo batchInfo = new PrintBatchInfo();
			PrintOverlayRequest dbPrintRequest = new PrintOverlayRequest(batchInfo, request.getItemId().getItemId(),
					request.getModelId().getId());
			dbPrintRequest.setNoOfCopies(request.getNumOfCopies());
			internalRequests.add(new OverlayPrintRequest(batch.getHostName(), batch.getPrinterName(),
					batch.getStartPosition(), dbPrintRequest));
		}
		return internalRequests;
	}

	private List<OverlayPrintRequest> generateSavedOverlaysRequests(PrintBatch batch,
			List<PrintOverlayRequest> savedRequests) {
		List<OverlayPrintRequest> internalRequests = new ArrayList<>();
		for (PrintOverlayRequest dbRequest : savedRequests) {
			internalRequests.add(new OverlayPrintRequest(batch.getHostName(), batch.getPrinterName(),
					batch.getStartPosition(), dbRequest));
		}
		return internalRequests;
	}

	@Override
	public void deletePrintRequests(List<PrintRequest> requests) {
		OverlayDBManager.getSingleton().deletePrintRequests(requests);
	}

	@Override
	public void addPFIBatch(List<OverlayPrintRequest> requests){
		try {
			requireTransaction();
			List<PrintOverlayRequest> lstNewRequests = new LinkedList<>();
			// The suffix parameter is used as a SimpleDateFormat pattern on the current time. For
			// example, prefix "PFI" and pattern "HHmm" at 14:05 give "PFI_1405".
			String dateConfig = new SimpleDateFormat(systemParameter.getString(SystemParameters.PFI_PRINT_BATCH_SUFFIX)).format(new Date());
			String pfiBatchName = systemParameter.getString(SystemParameters.PFI_PRINT_BATCH_PREFIX) + "_" + dateConfig;
			PrintBatchInfo batchInfo = genPrintBatchInfo(pfiBatchName, new LinkedList<>(requests), PrintState.STATE_NEW,"");
			if(batchInfo != null) {
				for (OverlayPrintRequest req : requests) {
					PrintOverlayRequest dbReq = req.getDbPrintRequest();
					// Each request's stored row is attached to the new batch header before both
					// are saved.
					dbReq.setBatchID(batchInfo);
					lstNewRequests.add(dbReq);
				}
				OverlayDBManager.getSingleton().saveBatch(batchInfo);
				OverlayDBManager.getSingleton().saveToDB(lstNewRequests);
				if (systemParameter.getBoolean(SystemParameters.AUTO_PRINT_PFI_PRINT)) {
					// A queueing failure is only logged. The batch then stays STATE_NEW in the
					// database and the method still returns normally.
					try {
						pq.add(requests);
						batchInfo.setPrintingStatus(PrintState.STATE_PRINTED);
						OverlayDBManager.getSingleton().saveBatch(batchInfo);
					} catch (Exception ex) {
						log.error("E90033 : Error in print overlay request: " + ex.getMessage(), ex);
					}
				}
			}
		} finally {
			endTransaction();
		}
	}

	@Override
	public void generateAutoOverlay( PricerLabel pricerlabel, PLRequest plRequest,
			ESLProperties eslProperties) throws ItemNotExistException, RCEngineExecutionException {
		if (!plRequest.getRequestType().isGenerateOverlayRelated()) {
			return;
		}
		MultiLink multiLink=pricerLabelService.getMultiLink(plRequest.getBarcode());
		if(multiLink ==null){
			return;
		}
		Set<ValidItemId> itemLinks=multiLink.getUniqueItemLinks();
		if(itemLinks == null || itemLinks.isEmpty()) {
			return;
		}
		ItemId itemId=itemLinks.iterator().next();
		if(itemId==null){
			return;
		}
		ConfigId modelId=plRequest.getModelId();
		// Model id -1 is skipped with a debug message that names it a probable IR key.
		if(modelId.getId() == -1){
			log.debug("D44009 : Automatic printing of label is not possible for {}. It is probably an IR Key",
					pricerlabel.getBarcode());
			return;
		}
		Item item=itemService.getItem(itemId);
		ESLModel eslModel= configService.getModel(modelId);
		ESLView overlayView=eslModel.getOverlayView();
		if(overlayView !=null){
			ESLFieldGenerator fg = PricerApplicationContextHolder.getBean(ESLFieldGenerator.class);
			Map<Integer, LinkProperties> linkProperties=PLDBManager.getSingletonX().getLinkProperties(plRequest.getBarcode());
			// Field data is generated for the overlay view only to get its check string. The data
			// is built with NeverTransmit priority and a no-op waiter.
			ESLFieldData fieldData=fg.generateESLData(null, eslModel, overlayView, ESLFieldGenerator.LinkOrderMapBuilder.build(item),linkProperties,eslProperties,TransmissionPriority.NeverTransmit,false,new PLRequestWaitererNoOp());
			String newCheckSum=fieldData.getValueCheckString();
			String oldCheckSum=pricerlabel.getLastOverlayData();
			// The first check string seen for a label is only stored, so no print request is
			// queued the first time. An empty new check string is not stored.
			if(oldCheckSum==null || oldCheckSum.length()==0) {
				if(newCheckSum.length()>0){
					log.debug("D43639 : AutoOverlay inserting LastOvlData {} for : {}",
							newCheckSum, plRequest.getBarcode());
					pricerlabel.updateLastOverlayData(newCheckSum);
				}
			} else {
				// A changed check string is stored, a changed-sticker request is queued for the
				// label and item, and an INFO stickers alert is added. An unchanged one does
				// nothing.
				if(!newCheckSum.equals(oldCheckSum)) {
					log.debug("D43640 : AutoOverlay updating LastOvlData {} and AutoPrintRequest generated for : {}",
							newCheckSum, plRequest.getBarcode());
					pricerlabel.updateLastOverlayData(newCheckSum);
					csQueue.add(plRequest, itemId);
					alertService.addOnlyAlert(new ServerAlert(AlertSeverity.INFO,AlertName.Stickers,true,"alert.message.stickers.auto.print"));
				}
			}
		} else {
			log.debug("D43641 : No OverlayView found for :{}", plRequest.getBarcode());
		}
	}
}
