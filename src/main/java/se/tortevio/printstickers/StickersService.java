/*
 * Declares print batch handling. Batches can be listed with their details, their responses read,
 * and batches or requests deleted. Saving and printing a batch each return an int and may fail
 * with PrintStickersException.
 */
package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintBatchDetails;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.print.PrintResponse;

/**
 * Printing of overlay stickers in batches.
 */
public interface StickersService {

	List<PrintBatchDetails> getAllPrintBatchDetails();

	List<PrintResponse> getPrintBatchInfo(int batchId);

	void deletePrintBatches(List<Integer> batchIds);

	int savePrintBatch(PrintBatch batch) throws PrintStickersException;

	int printStickers(PrintBatch batch, boolean saveStickers) throws PrintStickersException;

	void deletePrintRequests(List<PrintRequest> requests);
}
