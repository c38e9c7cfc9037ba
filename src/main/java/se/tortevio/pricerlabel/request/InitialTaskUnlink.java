/*
 * First step of an unlink: it unregisters the label's barcode from the flash-LED keep-alive
 * service, passing false, the request priority and the waiter. It always returns SUCCESS with no
 * state, battery or IR-key adjustments.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.HashMap;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

public class InitialTaskUnlink implements InitalTaskPLRequest {

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLRequest plRequest, PLRequestWaiterer plRequestWaiterer) throws SQLException{
        PricerApplicationContextHolder.getBean(FlashLedKeepAliveService.class).unregister(plRequest.getBarcode(), false, plRequest.getPriority(), plRequestWaiterer);
        return new PLRequestTaskResult(ResultCode.SUCCESS,new HashMap<>(),0l,0l );
    }
}
