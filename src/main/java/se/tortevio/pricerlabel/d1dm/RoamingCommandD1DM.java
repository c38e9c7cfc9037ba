/*
 * Implements the D1DM roaming command. After a roam ACK it picks the follow-up request: a
 * set-new-access-code request followed by a forced update, or a plain forced update. The follow-up
 * is queued on the new home subcell through sendResultingRequest. The class also builds the
 * roaming and ping transmissions, and both use the roam data generator.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.security.AccessCodeService;
import se.tortevio.plframetransmission.ProvidesNewSubcellInformation;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;

public class RoamingCommandD1DM extends RoamingCommandBase {
    private static final Logger log = LogManager.getLogger(RoamingCommandD1DM.class);

    public RoamingCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    protected CommandState processResponseSpecific(PLFTResponse plftResponse, ProvidesNewSubcellInformation newSubcellInfo) {
        Integer accessCode = null;
        PLRequest plRequest;

        // Any security level above zero turns on the access-code lookup and the two
        // set-new-access-code branches.
        int eslSecurityLevel = commonServices.getSystemParameter().getInt(SystemParameters.ESL_SECURITY_LEVEL);
        if (eslSecurityLevel > 0) {
            AccessCodeService accessCodeService = PricerApplicationContextHolder.getBean(AccessCodeService.class);
            accessCode = accessCodeService.getAccessCode(getBarcode());
        }

        // With security on, the code is reset to 0 when the service has no code for the label or
        // when the roam followed a NACKed LINK. For example, a level of 1 with a null service code
        // gives a SET_NEW_ACCESS_CODE with target 0 and a post FORCED_UPDATE.
        if (eslSecurityLevel > 0 && (accessCode == null ||
                (plftResponse.getPlRequest().commandDataExists(RoamCommandData.class) &&
                        plftResponse.getPlRequest().getCommandData(RoamCommandData.class).getNackedCommand() == PLRequestType.LINK))) {
            log.debug("L67310 : {} Roaming ACK after link, do a SNAC with target access code: 0 and a post FORCED_UPDATE", getBarcode());
            plRequest = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, getBarcode(), TransmissionPriority.SNAC);
            SetNewAccessCodeData data = new SetNewAccessCodeData(0, null, PLRequestType.FORCED_UPDATE);
            plRequest.setCommandData(data);
        } else if (eslSecurityLevel > 0 && accessCode != null && accessCode.intValue() != pricerLabel.getAccessCode().intValue()) {
            log.debug("L67296 : {} AccessService::accessCode differs from ESL access code, doing a SNACC with a post FORCED_UPDATE.", getBarcode());
            plRequest = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, getBarcode(), TransmissionPriority.SNAC);
            SetNewAccessCodeData data = new SetNewAccessCodeData(accessCode, null, PLRequestType.FORCED_UPDATE);
            plRequest.setCommandData(data);
        } else {
            log.debug("L42937 : {} System creates the Forced Update Command", getBarcode());
            // Unlike the SNAC branches, which use SNAC priority, the forced update keeps the
            // original request's priority.
            plRequest = new PLRequest(PLRequestType.FORCED_UPDATE, getBarcode(), plftResponse.getPlRequest().getPriority());
        }

        MultiLink mlink = PLDBManager.getSingletonX().getMultiLink(getBarcode(), commonServices.getSubcellService());
        // The follow-up is queued with the roam stage and new home subcell from the response, so
        // it goes to the subcell where the label was found.
        return sendResultingRequest(plRequest, mlink.getModelId(),
                newSubcellInfo.getRoamStageOnAck(), newSubcellInfo.getNewHomeSubcell());
    }

    @Override
    public PLFTRequest generateRoamingPLFTRequest(PLRequest request) {
        // The factory builds the roam transmission using the label and the command's recharge
        // time, and the roam data generator is attached to its data.
        PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequestForRoaming(pricerLabel, request, getRechargeTime());
        PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getRoamTransmissionGenerator(plftRequest);
        plftRequest.getData(null).setDataGenerator(dataGenerator);
        log.debug("D43305 : {} TransmissionRequest created", this.getBarcode());
        // The roam stage is copied into the roam request data only when the request carries one;
        // otherwise the factory's stage stays.
        if (request.getRoamStageOnAck() != null) {
            ((PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setRoamStage(request.getRoamStageOnAck().getRoamLevel(), request.getRoamStageOnAck().getRoamSweep(), request.getRoamStageOnAck().getEnteredRoaming());
        }
        return plftRequest;
    }

    @Override
    public PLFTRequest generatePingPLFTRequest(PLRequest request) {
        // This builds a plain transmission from the request alone, with the same roam data
        // generator but no roam stage set.
        PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(request, getRechargeTime());
        PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getRoamTransmissionGenerator(plftRequest);
        plftRequest.getData(null).setDataGenerator(dataGenerator);
        log.debug("L67370 : {} TransmissionRequest created", this.getBarcode());
        return plftRequest;
    }
}
