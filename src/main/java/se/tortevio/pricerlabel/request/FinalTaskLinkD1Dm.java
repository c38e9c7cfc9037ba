/*
 * Runs after a link command. When the command state is DONE_PROCESS_NEXT it deletes the label's
 * failed-unlink record, and in any other state it does nothing. Either way it returns SUCCESS with
 * no state, battery or IR-key adjustments.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskLinkD1Dm implements FinalTaskPLRequest {
    private static final Logger log = LogManager.getLogger(FinalTaskLinkD1Dm.class);
    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        // Once ack and command processing are done, clean up pricerlabel_unlinked
        if (status == CommandState.DONE_PROCESS_NEXT){
            log.debug("L67308 : {} {} - Ack and command processing done, cleaning pricerlabel_unlinked", pl.getBarcode(), plftResponse.getPlRequest().getRequestType());
            PLDBManager.getSingletonX().removeFailedUnlink(qe, pl.getBarcode());
        }
        // The fresh empty map means no state count changes on commit, whichever branch above was
        // taken.
        return new PLRequestTaskResult(ResultCode.SUCCESS,new HashMap<>(),0l,0l );
    }
}
