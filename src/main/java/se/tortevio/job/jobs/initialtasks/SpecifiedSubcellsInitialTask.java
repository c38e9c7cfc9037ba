/*
 * Initial task that sweeps once over a subcell list given by the caller. The list is kept by
 * reference and copied and sorted only when execute runs.
 */
package se.tortevio.job.jobs.initialtasks;

import java.util.List;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLRequest;

public class SpecifiedSubcellsInitialTask extends IrPosInitialTask {

	private final List<Subcell> subcells;
	
	public SpecifiedSubcellsInitialTask(SubcellServiceInternal subcellService, List<Subcell> subcells) {
		super(1, subcellService);
		this.subcells = subcells;
	}
	
	@Override
	protected List<Subcell> getNonAllSubcells(QueryExecutor qe, PLRequest plRequest) {
		return subcells;
	}
}
