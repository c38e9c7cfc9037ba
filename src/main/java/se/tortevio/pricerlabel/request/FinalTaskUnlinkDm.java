/*
 * Final step of an unlink for Dm labels. After the shared unlink step it records or clears a
 * failed-unlink entry, removes every stored image of the label, and deletes its Dm rows. It
 * returns the shared step's result unchanged.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;

public class FinalTaskUnlinkDm extends FinalTaskUnlink {

    public FinalTaskUnlinkDm(CommonServices commonServices) {
        super(commonServices);
    }

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        PLRequestTaskResult result = super.execute(qe, plftResponse, pl, status);

        // As for D1 labels, the entry is added only for a roaming response with
        // ACK_REQUIRED_FOR_UNLINK set; otherwise it is removed.
        if (plftResponse.isRoaming() && commonServices.getSystemParameter().getBoolean(SystemParameters.ACK_REQUIRED_FOR_UNLINK)) {
            PLDBManager.getSingletonX().addFailedUnlink(qe, plftResponse.getBarcode(), pl.getAccessCode());
        } else {
            PLDBManager.getSingletonX().removeFailedUnlink(qe, pl.getBarcode());
        }
        // Images are removed before the Dm rows, and both run even when the shared step did not
        // report success.
        PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class). removeAllImages(pl.getBarcode());
        DMPLDBManager.getSingleton().removePL(qe, pl.getBarcode());
        DMPLDBManager.getSingleton().removeDMData(qe,pl.getBarcode());

        return result;
    }

}
