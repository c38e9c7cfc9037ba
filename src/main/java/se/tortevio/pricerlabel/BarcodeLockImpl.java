/*
 * Builds a diagnostics snapshot of the barcode locks currently held, reading the locked-object map
 * inherited from the generic object lock. For each locked barcode it records the lock count and
 * the name of the holding thread.
 */
package se.tortevio.pricerlabel;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoLifeLock;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLLifeCycleLockService;
import se.tortevio.common.lock.ObjectLockImpl;

public class BarcodeLockImpl
		extends ObjectLockImpl<ValidESLBarcode> implements BarcodeLock {

	private static final Logger log = LogManager.getLogger(BarcodeLockImpl.class);
	

	/** {@inheritDoc} */
	@Override
	public DiagnosticsInfoPLLifeCycleLockService generateDiagnosticsInfo() {
		try {
			DiagnosticsInfoPLLifeCycleLockService result = new DiagnosticsInfoPLLifeCycleLockService();
			// Errors are caught per entry, so a failing barcode still gets an entry carrying the
			// stack trace instead of count and thread, and the remaining entries are still
			// reported.
			lockedObjects.entrySet().forEach(e -> {
				try {
					DiagnosticsInfoLifeLock diLife = new DiagnosticsInfoLifeLock(e.getValue().getLockCount(),
							e.getValue().getThread().getName());
					result.addLockInfo(e.getKey().getBarcode(), diLife);
				} catch (RuntimeException ex) {
					result.addLockInfo(e.getKey().getBarcode(),
							new DiagnosticsInfoLifeLock(ExceptionUtils.getFullStackTrace(ex)));
				}
			});
			return result;
		} catch (RuntimeException ex) {
			// Any failure outside a single entry yields a result holding only the stack trace, so
			// callers never receive a RuntimeException from this method.
			return new DiagnosticsInfoPLLifeCycleLockService(ExceptionUtils.getFullStackTrace(ex));
		}
		
	}


}
