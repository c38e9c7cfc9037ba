/*
 * Base for ESL commands that holds the target label and the shared service bundle. It gives
 * subclasses shortcuts to the label's barcode and access code, to the transmission request queue,
 * and to the label's driver type and recharge time, both looked up through the device-capability
 * service.
 */
package se.tortevio.pricerlabel.cmd;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Abstract modem to ESL Command definition.
 * 
 * @see Command
 */

public abstract class AbstractCommand implements Command {
    protected final PricerLabel pricerLabel;
    protected final CommonServices commonServices;

    protected AbstractCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super();
        this.pricerLabel = pricerLabel;
        this.commonServices = commonServices;
    }

    protected EslDriverType getDriverType() {
        // The driver type is looked up again from the barcode on every call, so getRechargeTime
        // and processNackResponse each repeat the lookup.
        return commonServices.getDevCap().getDriverType(getBarcode());
    }

    protected int getRechargeTime() {
        return getDriverType().getRechargeTime();
    }

    /**
     * If queueing fails, the TransmissionRequestAddException passes straight up to the calling
     * command.
     */
    protected void addForTransmission(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        commonServices.getTransmissionRequestService().addForTransmission(plftRequest);
    }

    protected ValidESLBarcode getBarcode() {
        return pricerLabel.getBarcode();
    }

    protected short getAccessCodeForTransmission() {
        return pricerLabel.getAccessCodeForTransmission();
    }

    // Common implementation to process a NACK response
    protected CommandState processNackResponse(PLFTResponse plftResponse) {
        // Only DM display types have their stored images removed and their preloaded flag cleared.
        // Every display type gets the same roaming state back.
        if (getDriverType().getDisplayType() == EslDisplayType.DM) {
            PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class)
                    .removeAllImages(pricerLabel.getBarcode());
            pricerLabel.updatePreloaded(false);
        }
        return CommandState.NACK_RESPONSE_SEND_TO_ROAMING;
    }
}
