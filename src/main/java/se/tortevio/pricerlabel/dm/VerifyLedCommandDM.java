/*
 * Verifies the LED state of a DM label with two transmissions in a row. processRequest sends an
 * "ask for LED OK" transmission. The first response records whether that transmission reached the
 * label and sends the NOK variant. The second response compares both outcomes with the expected
 * LED state from the verify-LED command data and stores an OK, NOT_OK or UNKNOWN checksum state
 * under that data's id. Between the two steps, the request's command data carries a
 * TransmissionInfo, which tells processResponse which round it is in.
 */
package se.tortevio.pricerlabel.dm;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.pricerlabel.request.PLRequestTypeDataVerifyLed;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class VerifyLedCommandDM implements Command {

    private static final Logger log = LogManager.getLogger(VerifyLedCommandDM.class);

    private final PricerLabel pricerLabel;
    private final CommonServices commonServices;

    public VerifyLedCommandDM(PricerLabel pricerLabel,
                              CommonServices commonServices) {
        this.pricerLabel = pricerLabel;
        this.commonServices = commonServices;
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException,
                                                                   ESLFailStateException,
                                                                   DoneProcessNextException {
        // A non-DM driver is rejected with IllegalArgumentException before anything is sent.
        if (commonServices.getDevCap()
                                   .getDriverType(plRequest.getBarcode())
                                   .getDisplayType() != EslDisplayType.DM)
            throw new IllegalArgumentException("Only DM Supported yet!");

        // First round: askForLedOK is true, and stateOfOK is false only as a placeholder because
        // no outcome is known yet.
        sendRequest(plRequest, true, false);
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException,
                                                                          TransmissionRequestAddException,
                                                                          DoneProcessNextException {
        // The info is removed from the request here, and sendRequest stores a fresh one when a
        // second round starts.
        TransmissionInfo data = plftResponse.getPlRequest().getCommandDataAndClear(TransmissionInfo.class);
        if (data.isLastTransForOK()) {
            // The OK round has just answered, so its reach (not roaming) is carried into the NOK
            // round.
            sendRequest(plftResponse.getPlRequest(), false, !plftResponse.isRoaming());
            return CommandState.WAITING_FOR_RESPONSE;
        }
        // okTrans is the first round's result and nokTrans is this second response's.
        boolean okTrans = data.isOkTrans();
        boolean nokTrans = !plftResponse.isRoaming();
        //If okTrans == nokTrans then something went wrong and it is not
        // possible to determine what. Thus status change to UNKNOWN.
        if (okTrans == nokTrans) {
            reportStatus(plftResponse.getPlRequest(), ChecksumState.UNKNOWN);
            return CommandState.DONE_PROCESS_NEXT;
        }
        PLRequestTypeDataVerifyLed verifyLed = plftResponse.getPlRequest().getCommandData(PLRequestTypeDataVerifyLed.class);
        ChecksumState state;
        // Past the UNKNOWN check the two flags always differ. An active LED with only the OK
        // transmission reaching the label gives OK, and an inactive LED with only the NOK
        // transmission reaching it also gives OK. An active LED where only NOK got through gives
        // NOT_OK.
        if (verifyLed.isActive() &&  okTrans && !nokTrans) {
            //Led is on and the ok transmission went trough and the nok transmission did not.
            state = ChecksumState.OK;
        } else if (!verifyLed.isActive() &&  !okTrans && nokTrans) {
            //Led is off and only the nok transmission went trough.
            state = ChecksumState.OK;
        } else {
            //Every other combination belongs to state NOT_OK
            state = ChecksumState.NOT_OK;
        }
        reportStatus(plftResponse.getPlRequest(), state);
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Builds one verify transmission timed by the driver's recharge time for the label's barcode.
     * askForLedOK selects the OK or NOK generator, and both flags are stored as command data
     * before the request is queued, so processResponse can read them back.
     */
    private void sendRequest(PLRequest plRequest, boolean askForLedOK, boolean stateOfOK) throws TransmissionRequestAddException {
        PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,
                                                                               commonServices.getDevCap()
                                                                                                           .getDriverType(pricerLabel.getBarcode())
                                                                                                           .getRechargeTime());
        PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getVerifyLedTransmissionGenerator(plftRequest,
                                                                                                     askForLedOK);
        plftRequest.getData(null).setDataGenerator(dataGenerator);
        plRequest.setCommandData(new TransmissionInfo(askForLedOK, stateOfOK));
        commonServices.getTransmissionRequestService().addForTransmission(plftRequest);
    }

    private void reportStatus(PLRequest plRequest, ChecksumState state) {
        PLRequestTypeDataVerifyLed data = plRequest.getCommandData(PLRequestTypeDataVerifyLed.class);
        // The checksum state is stored under the id from the request's verify-LED command data.
        commonServices.getChecksumService().setState(data.getId(), state);
    }

    @Data
    private static class TransmissionInfo extends PLRequestTypeDataNoOp {
        /**
         * If set to true then the last transmission was an OK transmission.
         * If set to false then the last transmission was an NOK transmission.
         */
        private final boolean lastTransForOK;
        /**
         * If set to true then the OK transmission was received at the ESL.
         * If set to false then the OK transmission was not received at the ESL.
         */
        private final boolean okTrans;
    }
}
