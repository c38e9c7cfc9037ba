/*
 * Extends JobMonitor's done-call counting with a per-barcode record of whether a full sweep was
 * performed. Entries are written under the object lock. A barcode with no entry, or one stored as
 * true, counts as fully swept.
 */
package se.tortevio.job.scheduler;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.util.AsyncJobDoneNotifier;

public abstract class IrPosJobMonitor extends JobMonitor {

	private final static Logger log = LogManager.getLogger(IrPosJobMonitor.class);

	protected final Map<ValidESLBarcode, Boolean> fullSweepInfo = new HashMap<>();
	
	public IrPosJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier) {
		super(asyncJobDoneNotifier);
	}
	
	public synchronized void addFullSweepInfo(ValidESLBarcode barcode, boolean info) {
		fullSweepInfo.put(barcode, info);
	}
	
	public boolean fullSweepPerformed(ValidESLBarcode barcode) {
		Boolean fullSweep = fullSweepInfo.get(barcode);
		return fullSweep == null || fullSweep;
	}
}
