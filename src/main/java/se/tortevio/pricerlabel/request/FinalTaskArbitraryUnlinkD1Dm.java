/*
 * Runs the closing step of an arbitrary unlink. For a non-roaming response it deletes the label's
 * failed-unlink record. It always reports SUCCESS, with the OK state count lowered by one and no
 * battery or IR-key adjustment.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskArbitraryUnlinkD1Dm implements FinalTaskPLRequest {
    private static final Logger log = LogManager.getLogger(FinalTaskArbitraryUnlinkD1Dm.class);

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        // A roaming response keeps the failed-unlink record in place; only non-roaming responses
        // clear it.
        if (!plftResponse.isRoaming()) {
            PLDBManager.getSingletonX().removeFailedUnlink(qe, pl.getBarcode());
        }
        log.debug("L44693 : {} Generating Final task for Arbitrary unlink. Adjusting OK state -1.", pl.getBarcode());
        Map <ESLState, Long> result = new HashMap<>();
        // This undoes the +1 on OK that InitialTaskForArbitraryUnlink applies, so a run through
        // both leaves the count where it started.
        result.put(ESLState.OK, -1l);
        return new PLRequestTaskResult(ResultCode.SUCCESS,result,0l,0l );
    }
}
