/*
 * Final step of a poster unlink: it runs the shared unlink step, then deletes the label row and
 * returns the shared step's result.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskUnlinkPoster extends FinalTaskUnlink {
    public FinalTaskUnlinkPoster(CommonServices commonServices) {
        super(commonServices);
    }

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        PLRequestTaskResult result = super.execute(qe, plftResponse, pl, status);
        // The row is deleted even when the shared step reports a failure.
        PLDBManager.getSingletonX().removePL(qe, pl.getBarcode());
        return result;
    }
}
