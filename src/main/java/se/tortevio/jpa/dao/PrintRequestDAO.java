package se.tortevio.jpa.dao;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;

/**
 * Data access object for {@link PrintOverlayRequest}
 *
 */
public class PrintRequestDAO extends PricerDAOBase<PrintOverlayRequest>{

	public PrintRequestDAO() {
		super(PrintOverlayRequest.class);
	}
	
	@Override
	public List<PrintOverlayRequest> getAll(){
		return getAll("PrintManagementQueries.FindAllPrintRequests");
	}
	
	/**
	 * The batch is bound as "batchID" in the named query.
	 */
	public List<PrintOverlayRequest> findAllFromBatch(PrintBatchInfo batch){
		return getAll("PrintManagementQueries.FindOverlaysFromBatchId", "batchID", batch);
	}

}
