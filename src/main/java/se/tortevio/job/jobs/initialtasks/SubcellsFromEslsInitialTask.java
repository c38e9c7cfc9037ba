/*
 * Picks the subcells for a single IR-position sweep from the SUCCELLS value stored for the
 * request's label. If the system parameter is set, every subcell is used. Every subcell is also
 * used when the stored value is missing or empty, or when none of its ids match a known subcell.
 */
package se.tortevio.job.jobs.initialtasks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

public class SubcellsFromEslsInitialTask extends IrPosInitialTask {
	
	private static final Logger log = LogManager.getLogger(SubcellsFromEslsInitialTask.class);
	
	public SubcellsFromEslsInitialTask(SubcellServiceInternal subcellService) {
		super(1, subcellService);
	}
	
	@Override
	protected List<Subcell> getNonAllSubcells(QueryExecutor qe, PLRequest plRequest) {
		List<Subcell> result;
		// The parameter is read through the application context on each call, so a change takes
		// effect on the next request.
		if (PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.ALWAYS_USE_ALL_SUBCELLS_FOR_IR_ACK_JOB)) {
			result = subcellService.getAllSubcells();
		} else {
			String plSubcells = getSubcells(qe, plRequest.getBarcode());
			if (plSubcells == null || plSubcells.isEmpty()) {
				result = subcellService.getAllSubcells();
			} else {
				// The column holds subcell ids separated by '|'. For example, "3|7|12" gives three
				// lookups.
				String[] subcells = Pattern.compile("\\|").split(plSubcells);
				result = new ArrayList<>();
				for (String id : subcells) {
					try {
						result.add(subcellService.getSubcell(id));
					} catch (NoSubcellFoundException e) {
						log.debug("L45118 : Unkown subcell used in full last sweep, ignoring: {}", id);
					}
				}
				// If every id was unknown, all subcells are used rather than an empty sweep.
				if (result.isEmpty()) {
					result = subcellService.getAllSubcells();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null both when the label has no row and when the query fails, and the caller treats
	 * both as "use all subcells".
	 */
	private String getSubcells(QueryExecutor qe, ValidESLBarcode barcode) {
		// Quotes are doubled so the barcode stays a literal
		String sql = "SELECT SUBCELLS FROM PRICERLABEL P WHERE p.PLBARCODE = '" + String.valueOf(barcode.getBarcode()).replace("'", "''") + "'";
		try {
			ResultSet rs = qe.executeQuery(sql);
			if (!rs.next())
				return null;
			return rs.getString("SUBCELLS");
		} catch (SQLException e) {
			// A failed lookup falls back to all subcells
			log.debug("L45133 : {} Failed to access SUBCELLS column for ESL", barcode, e);
		}
		return null;
	}
}
