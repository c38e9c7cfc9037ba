/*
 * Final step of an IR-key unlink: it deletes the IR-key link and then the label row, without
 * checking either outcome, and reports SUCCESS.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskUnlinkIrKey implements FinalTaskPLRequest {

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        PLDBManager.getSingletonX().removeIRKeyLink (qe, pl.getBarcode());
        PLDBManager.getSingletonX().removePL(qe, pl.getBarcode());
        Map <ESLState, Long> stateChangeOnCommit = new HashMap<>();
        stateChangeOnCommit.put(ESLState.OK, -1l);
        // Lowers the OK count, the battery state and the IR-key state by one each on commit,
        // unlike the shared unlink step, which leaves the IR-key delta at zero.
        return new PLRequestTaskResult(ResultCode.SUCCESS,stateChangeOnCommit,-1l,-1l );
    }
}
