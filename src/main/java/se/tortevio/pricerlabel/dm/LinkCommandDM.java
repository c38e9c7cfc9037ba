/*
 * DM link command that works from the model, link order, link properties and ESL properties that
 * NeedsESLPropertiesCommand receives through setters. processRequest builds the view list,
 * including the LED, and stores it on the label before sending the next request.
 * processAckResponse runs on acknowledgement and takes these steps in order. It may reset the key
 * code status, resets the active page for a forced update of the primary view, and moves the sent
 * image from processing to latest. It then sends the next request and hands the result to
 * LinkCommandD1Dm.processResponseFinal.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.ConfigInfo;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.d1dm.LinkCommandD1Dm;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Get the links info from the label.
 *
 */
public class LinkCommandDM extends NeedsESLPropertiesCommand {
    private static final Logger log = LogManager.getLogger(LinkCommandDM.class);

    /**
     * Constructor
     */
    public LinkCommandDM(final PricerLabel pricerLabel, final CommonServices commonServices) {
    	super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(final PLRequest plRequest)
            throws TransmissionRequestAddException, ESLFailStateException {
        final boolean includeLed = true;
        ViewList viewList = getViewList(eslModel, linkOrder, includeLed);
        // Stored on the label here because processAckResponse later reads its primary view to spot
        // forced updates of the price view.
        pricerLabel.setViewList(viewList);
        return transmitNextRequestState(plRequest, eslModel, linkOrder, linkProperties, eslProperties);
    }

    @Override
    public CommandState processAckResponse(final PLFTResponse plftResponse)
            throws TransmissionRequestAddException, ESLFailStateException {
        // Only when key code switching is configured is the label's key code status reset, with
        // null and 0.
        if (PricerApplicationContextHolder.getBean(ConfigInfo.class).isKeyCodeSwitch()) {
            pricerLabel.updateKeyCodeStatus(null, (byte) 0);
        }

        final PLRequestTypeDataLastSentView commandData = plftResponse.getPlRequest().getCommandData(
        		PLRequestTypeDataLastSentView.class);

        // handling of forcedupdate. ForcedUpdate should always define the
        // viewID to display, so no need to check for view here.
        if (plftResponse.getPLRequestType() == PLRequestType.FORCED_UPDATE) {
            // Compares ids only: a forced update whose last sent view is the primary view resets
            // the active page in the database.
            final boolean isPriceView = commandData.getLastSentView().getId().equals(pricerLabel.getViewList().getPrimaryView().getId());
            if (isPriceView) {
                DMPLDBManager.getSingleton().resetActivePage(getBarcode());
            }
        }

        // The register from the request's command data picks which processing image becomes the
        // latest.
        PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class)
                .moveImageFromProcessingToLatest(getBarcode(), commandData.getRegister());

        // The next request is sent first, so the final processing gets the resulting state.
        final CommandState commandState = transmitNextRequestState(
                plftResponse.getPlRequest(), eslModel, linkOrder, linkProperties, eslProperties);
        return LinkCommandD1Dm.processResponseFinal(commonServices.getFlashLedKeepAliveService(),
                pricerLabel, plftResponse, commandState);
    }

    /**
     * The price register can only be 0 or 1, so this command always reports ALWAYS_ZERO.
     */
    @Override
    protected DMRegistrySource.PriceRegister getPriceRegisterType() {
    	//Since the PriceRegister can only 0 or 1, always return 0 as default value.
    	return DMRegistrySource.PriceRegister.ALWAYS_ZERO;
    }
}
