/*
 * Shared final step for unlink commands: it removes the label's link through the database manager,
 * turns that outcome into state-count adjustments, and on success drops the label from ShowViewDM
 * jobs. Subclasses call this execute first, then do their own type-specific cleanup and return the
 * result it produced.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.jpa.services.ShowViewDMInfoService;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

/**
 * Final task for Unlink command
 */
@AllArgsConstructor
public abstract class FinalTaskUnlink implements FinalTaskPLRequest {
    /**
     * Supplies the subcell service used for link removal here and the system parameters that
     * subclasses read.
     */
    protected final CommonServices commonServices;

    /**
     * Remove the label from the ShowViewDM jobs using ShowViewDMInfoService.
     * @param barcode the barcode of the label.
     */
    private static void removeUnlinkedLabelFromShowViewDMJob(ValidESLBarcode barcode) {
        // The service bean is closed in the finally block, so it is released even when delete
        // throws.
        ShowViewDMInfoService svdm =  PricerApplicationContextHolder.getBean(ShowViewDMInfoService.class);
        try {
            svdm.delete(new ArrayList<>(Collections.singletonList(barcode)), false);
        } finally {
            svdm.close();
        }
    }
    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        Map <ESLState, Long> stateChangeOnCommit = new HashMap<>();
        long battStateAdjust = 0l;
        ResultCode result = PLDBManager.getSingletonX().removeLink(plftResponse.getBarcode(),qe, commonServices.getSubcellService());
        // A removed link and a missing link both lower the OK count and the battery state by one;
        // ERROR_NO_SUCH_ITEM does neither.
        if (result == ResultCode.ERROR_NO_LINK || result.isSuccess()) {
            stateChangeOnCommit.put(ESLState.OK, -1l);
            battStateAdjust = -1l;
        }
        // Example: ERROR_NO_SUCH_ITEM ends as SUCCESS with an empty map and zero adjustments,
        // while ERROR_NO_LINK ends as SUCCESS with OK -1 and battery -1; both then reach the
        // ShowViewDM removal.
        if (result == ResultCode.ERROR_NO_LINK || result == ResultCode.ERROR_NO_SUCH_ITEM) {
            result = ResultCode.SUCCESS;
        }
        if (result.isSuccess()) {
            removeUnlinkedLabelFromShowViewDMJob(plftResponse.getBarcode());
        }
        return new PLRequestTaskResult(result,stateChangeOnCommit,battStateAdjust,0l );
    }
}
