/*
 * Removes several links of one label, one per listed link order and in list order, through the
 * given subcell service, stopping at the first failure. No state, battery or IR-key adjustment is
 * ever reported.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

@AllArgsConstructor
public class InitialTaskForUnlinkResultingInUpdate implements InitalTaskPLRequest {

    private static final Logger log = LogManager.getLogger(InitialTaskForUnlinkResultingInUpdate.class);

    private final SubcellServiceInternal subcellService;


    /**
     * Order numbers of the links to remove; an empty list removes nothing and yields SUCCESS.
     */
    private final List<Integer>linkOrders;

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLRequest plRequest, PLRequestWaiterer plRequestWaiterer) throws SQLException{
        ResultCode result = ResultCode.SUCCESS;
        for (Integer linkOrder: linkOrders) {
            result = PLDBManager.getSingletonX().removeLink(qe.getConnection(), plRequest.getBarcode(), linkOrder,subcellService);
            // On a failure the code is returned at once with no adjustments; links removed by
            // earlier iterations are not restored here.
            if (!result.isSuccess()) {
                return new PLRequestTaskResult(result, new HashMap<>(), 0l, 0l);
            }
            log.debug("L44215 : {} ResultCode: {}", plRequest.getBarcode(), result);
            if (result == ResultCode.ERROR_NO_LINK || result == ResultCode.ERROR_NO_SUCH_ITEM) {
                result = ResultCode.SUCCESS;
            }
        }
        // Reached only after every listed link order has been processed without a failure.
        return new PLRequestTaskResult(result,new HashMap<>(),0l,0l );
    }
}
