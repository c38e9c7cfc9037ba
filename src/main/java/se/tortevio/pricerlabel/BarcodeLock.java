package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLLifeCycleLockService;
import se.tortevio.common.lock.ObjectLock;

/**
 * A lock keyed by ESL barcode, plus a diagnostics snapshot of which barcodes are currently held.
 */
public interface BarcodeLock extends ObjectLock<ValidESLBarcode> {
    
    /**
     * This method generate diagnostics information about locked barcodes.
     *
     * @return
     *         the diagnostics information about the locked barcodes
     */
    public DiagnosticsInfoPLLifeCycleLockService generateDiagnosticsInfo();

    

}
