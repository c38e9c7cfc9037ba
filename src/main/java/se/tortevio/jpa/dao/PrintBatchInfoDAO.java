/*
 * Reads every PrintBatchInfo through a named query and bulk-deletes batches relative to a cutoff
 * date.
 */
package se.tortevio.jpa.dao;

import java.util.Date;
import java.util.List;

import javax.persistence.TemporalType;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.PrintBatchInfo;

public class PrintBatchInfoDAO extends PricerDAOBase<PrintBatchInfo> {

	public PrintBatchInfoDAO() {
		super(PrintBatchInfo.class);
	}
	
	@Override
	public List<PrintBatchInfo> getAll(){
		return getAll("PrintManagementQueries.FindAllPrintBatches");
	}

	public void deleteOldBatches(Date latest) {
		// The cutoff is bound as a full TIMESTAMP, so the time of day takes part in the
		// comparison, not just the date.
		getEntityManager().createNamedQuery("PrintManagementQueries.DeleteOldPrintBatches")
			.setParameter("latestDate", latest, TemporalType.TIMESTAMP).executeUpdate();
	}
}
