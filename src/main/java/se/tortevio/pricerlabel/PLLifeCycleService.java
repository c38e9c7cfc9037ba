/*
 * Declares the operations of the label life-cycle service: processing requests and responses,
 * queueing initial requests, label lookups, subcell removal, battery status updates and barcode
 * locking.
 */
package se.tortevio.pricerlabel;

import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.response.PLFTResponse;

/**
 * Life cycle management service for pricer label.
 */
public interface PLLifeCycleService {

    void postConstruct();
    void processRequest(PLRequest request);
    void processResponse(PLFTResponse res);
    void processRequestResponsePerformed(PLRequest plr, CommandState cmdstate, PLFTResponse pcr);
    void queueInitialRequest(PLRequest plr);
    PricerLabel getPricerLabelDontStore(ValidESLBarcode barcode);
    boolean isAnyEslLoaded();
    void removeSubcell(String barcode, Subcell subcell);
    boolean doesNonRoamActivityExist();
    /**
     * The change records are a type nested in PLLifeCycleServiceImpl, so this interface refers to
     * that implementation class.
     */
    void changeBatteryStateStatus(List<PLLifeCycleServiceImpl.BatteryStatusChange> batteryStatusChanges);
    BarcodeLock getBarcodeLock();
    boolean isUnloadedAndUnlinked(ValidESLBarcode request);
}
