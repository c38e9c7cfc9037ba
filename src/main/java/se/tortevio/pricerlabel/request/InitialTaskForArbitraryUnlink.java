/*
 * First step of an arbitrary unlink: it logs and returns SUCCESS with the OK state count raised by
 * one and no battery or IR-key change, touching nothing in the database.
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
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

public class InitialTaskForArbitraryUnlink implements InitalTaskPLRequest {

    private static final Logger log = LogManager.getLogger(InitialTaskForArbitraryUnlink.class);

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLRequest plRequest, PLRequestWaiterer plRequestWaiterer) throws SQLException {
        log.debug("L44692 : {} Generating Initial task for Arbitrary unlink. Adjusting OK state +1.", plRequest.getBarcode());
        Map <ESLState, Long> result = new HashMap<>();
        // FinalTaskArbitraryUnlinkD1Dm later applies -1 to the same state, so a run through both
        // leaves OK where it started.
        result.put(ESLState.OK, 1l);
        return new PLRequestTaskResult(ResultCode.SUCCESS,result,0l,0l );
    }
}
