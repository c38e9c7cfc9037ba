/*
 * Base initial task that fills an IR-position request with subcell loops. A subclass picks the
 * subcells, and execute copies and sorts them. It then builds one loop per sweep and records on
 * the job monitor whether the set covers every subcell. The result is always SUCCESS with an empty
 * map and zero values.
 */
package se.tortevio.job.jobs.initialtasks;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.request.InitalTaskPLRequest;
import se.tortevio.pricerlabel.request.PLRequestTaskResult;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

@Data
public abstract class IrPosInitialTask implements InitalTaskPLRequest {
	
	private static final Logger log = LogManager.getLogger(IrPosInitialTask.class);
	/**
	 * Number of loops built; a value of 0 leaves the deque empty.
	 */
	private final int sweeps;
	protected final SubcellServiceInternal subcellService;
	
	@Override
	public PLRequestTaskResult execute(QueryExecutor qe, PLRequest plRequest, PLRequestWaiterer plRequestWaiterer) throws SQLException {
		PLRequestTypeIRPos commandData = plRequest.getCommandData(PLRequestTypeIRPos.class);
		
		List<Subcell> subcells = getNonAllSubcells(qe, plRequest);
		// The list is copied before sorting so that a list owned by a subclass or the service is
		// not reordered.
		subcells = new ArrayList<>(subcells);
		Collections.sort(subcells);

		Deque<PLRequestTypeIRPos.SubcellLoop> effSubcells = new LinkedList<>();
		for (int i = 0; i < sweeps; i++) {
			// Each loop gets its own LinkedList copy, so using up one loop's subcells does not
			// change the others. Loops are numbered 0 to sweeps - 1.
			effSubcells.add(new PLRequestTypeIRPos.SubcellLoop(i, new LinkedList<>(subcells)));
		}
		commandData.setSubcellLoops(effSubcells);

		// Full sweep is decided only by count, for example 12 selected out of 12 known gives true.
		commandData.getJobMonitor().addFullSweepInfo(plRequest.getBarcode(), subcells.size() == subcellService.getNofSubcells());

		return new PLRequestTaskResult(ResultCode.SUCCESS, new HashMap<>(), 0L, 0L);
	}
	
	protected abstract List<Subcell> getNonAllSubcells(QueryExecutor qe, PLRequest plRequest);
	
	@ConstructorProperties({"sweeps", "subcellService"})
	public IrPosInitialTask(int sweeps, SubcellServiceInternal subcellService) {
		this.sweeps = sweeps;
		this.subcellService = subcellService;
	}
}
