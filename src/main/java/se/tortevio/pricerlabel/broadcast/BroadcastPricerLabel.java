/*
 * A label object used only by broadcast commands, not tied to one physical label; the commands in
 * this package build their requests around it. It changes four lifecycle steps of PricerLabel:
 * destroy does nothing, linked initialization is routed to the unlinked path, and the home subcell
 * is set up fresh instead of updated. A battery state is stored only when
 * okToUpdateESLBatteryState accepts it.
 */
package se.tortevio.pricerlabel.broadcast;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.eslinfo.ESLBatteryStateAccess;
import se.tortevio.plframetransmission.eslinfo.HomeSubcellAccess;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.PricerLabel;

/** Class used in broadcast use cases, as all remaining use cases are not one to one. 
 *   * The method destroy, to remove ESL from data base, should not be called. */
public class BroadcastPricerLabel extends PricerLabel {

    private static final Logger log = LogManager.getLogger(BroadcastPricerLabel.class);

    public BroadcastPricerLabel(ValidESLBarcode plBarcode, CommonServices commonServices, ItemServiceInternal itemService) {
        super(plBarcode, commonServices, itemService);
    }

    /**
     * Empty body, so a call removes nothing and adds nothing to trxResponseList.
     */
    @Override
    public void destroy(QueryExecutor qe, ResponseInfoList trxResponseList) {
    }

    @Override
    public boolean initializeLinkedESL(Connection con) {
        // The connection is never used; the label is set up as unlinked, and the method returns
        // true whatever that setup does.
        super.initializeUnlinkedESL();
        return true;
    }

    @Override
    public HomeSubcellAccess updateHomeSubcell(Subcell subcell) {
        // Goes through initHomeSubcell, so every call takes the initial-setup path rather than an
        // update path.
        return super.initHomeSubcell(subcell);
    }

    @Override
    public ESLBatteryStateAccess updateEslBatteryState(ESLBatteryState newState) {
        // A rejected state leaves plEntity unchanged; the label itself is returned as the access
        // object in both cases.
        if (okToUpdateESLBatteryState(newState)) {
            plEntity.setBatteryState(newState);
        }
        return this;
    }

}
