/*
 * Sends updated content to a DM label. processRequest builds the view list, LED included, from the
 * model, link order and properties held by NeedsESLPropertiesCommand, stores it on the label and
 * hands off to transmitNextRequestState. Each acknowledgement moves the sent image from processing
 * to latest for its register, updates the keycode status and calls transmitNextRequestState again
 * with the same inputs, so the work is driven by the acknowledgements.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMImage;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUpdateDm;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UpdateCommandDM extends NeedsESLPropertiesCommand {

    private static final Logger log = LogManager.getLogger(UpdateCommandDM.class);

    public UpdateCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException,
                                                                   ESLFailStateException {
        // Passing true makes getViewList include the LED in the view list.
        boolean includeLed = true;
        ViewList viewList = getViewList(eslModel, linkOrder, includeLed);
        pricerLabel.setViewList(viewList);
        return transmitNextRequestState(plRequest, eslModel, linkOrder, linkProperties, eslProperties);
    }

    @Override
    protected TransmissionParameters getTransmissionParameters(PLRequest plRequest,
                                                               ESLView view) {
        TransmissionParameters pars = new TransmissionParameters();
        // A keycode reset needs all three conditions: update command data on the request, its
        // force flag set, and a PRICE view. A forced reset on a non-price view gets no reset.
        if (plRequest.commandDataExists(PLRequestTypeDataUpdateDm.class) &&
            plRequest.getCommandData(PLRequestTypeDataUpdateDm.class).isForceKeyCodeReset() &&
            view.getType() == ViewType.PRICE) {
            pars.activateForceKeycodeReset().activateForceMinimalTransmission();
        }
        // A partial update is tried for every view, whether or not the keycode reset was
        // activated.
        pars.activateTryPartialUpdate();
        return pars;
    }

    @Override
    protected DMRegistrySource.PriceRegister getPriceRegisterType() {
        // Unlike the unlink command's ALWAYS_ZERO, this uses the current price register.
        return DMRegistrySource.PriceRegister.USE_CURRENT_PRICE;
    }

    @Override
    public CommandState processAckResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException {
        // The last-sent-view data tells which register the acknowledged image belongs to.
        PLRequestTypeDataLastSentView commandData = plftResponse.getPlRequest().getCommandData(PLRequestTypeDataLastSentView.class);
        PLFTDataGenerator gen = plftResponse.getPlftRequest().getDataGenerator();

        // LED-only transmissions carry no image, so there is nothing to move.
        if (gen == null || !(gen instanceof PLFTDataGeneratorDMImage) || !((PLFTDataGeneratorDMImage)gen).onlyLedTransmission()) {
            // The image is moved when there is no generator, when the generator is not a DM image
            // generator, or when it sends more than the LED.
            PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class)
                                          .moveImageFromProcessingToLatest(getBarcode(),
                                                                           commandData.getRegister());
        }
        // The keycode status is updated for every acknowledgement, including LED-only ones.
        updateKeycodeStatus(plftResponse);
        return transmitNextRequestState(plftResponse.getPlRequest(), eslModel, linkOrder, linkProperties, eslProperties);
    }

}
