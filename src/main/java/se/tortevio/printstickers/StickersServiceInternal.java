/*
 * Declares the sticker operations used inside the server on top of StickersService: reading a
 * batch or all batches, saving a batch and returning its stored request rows, storing PFI batches,
 * and checking labels for overlay changes.
 */
package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.rnc.excpetion.RCEngineExecutionException;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.print.PrintBatch;

public interface StickersServiceInternal extends StickersService{
	PrintBatch getPrintBatch(int batchId);
	/**
	 * Returns the stored request rows, changed ones first and then new ones, all attached to one
	 * batch.
	 */
	List<PrintOverlayRequest> saveStickers(PrintBatch batch) throws PrintStickersException ;
	void addPFIBatch(List<OverlayPrintRequest> requests);
	void generateAutoOverlay( PricerLabel pricerlabel, PLRequest plRequest,
							  ESLProperties eslProperties) throws ItemNotExistException, RCEngineExecutionException;
	List<PrintBatch> getAllPrintBatches();
}
