/*
 * Chooses subcells for an IR-position initial task by ignoring the request and the database and
 * always returning every subcell from the subcell service, used with the caller's sweep count.
 */
package se.tortevio.job.jobs.initialtasks;

import java.util.List;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLRequest;

public class AlwaysAllSubcellsInitialTask extends IrPosInitialTask {
	
	public AlwaysAllSubcellsInitialTask(int sweeps, SubcellServiceInternal subcellService) {
		super(sweeps, subcellService);
	}
	
	@Override
	protected List<Subcell> getNonAllSubcells(QueryExecutor qe, PLRequest plRequest) {
		return subcellService.getAllSubcells();
	}
}
