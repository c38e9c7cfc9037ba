/*
 * Finishes a poster unlink once the transmission response arrives. A poster whose stored status is
 * FAILED is deleted from the database and unregistered from the poster service, while a poster in
 * any other status is kept. An unlink final task is attached to the response in every case, and
 * then the base class ends the command.
 */
package se.tortevio.pricerlabel.poster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkPoster;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UnlinkCommandPoster extends PosterCommand {
    private static final Logger log = LogManager.getLogger(UnlinkCommandPoster.class);

    public UnlinkCommandPoster(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException {
        PLRequest plRequest = plftResponse.getPlRequest();
        boolean posterFailed = false;
        // remove the Poster completely from the DB
        try {
            // If the lookup throws, posterFailed stays false and nothing is deleted or
            // unregistered; if only the delete throws, the flag is already true, so the poster is
            // still unregistered below.
            posterFailed = commonServices.getPosterConfigurationService().getPosterConfiguration(plRequest.getBarcode()).getStatus() == PosterStatus.FAILED;
            if (posterFailed) {
                commonServices.getPosterConfigurationService().deletePoster(plftResponse.getPlRequest().getBarcode());
            }
        } catch (PricerDBException e) {
            log.error("L52302 : Failed to remove Poster from DB.", e);
        }
        // Set regardless of the status check or any database error.
        plftResponse.setFinalTask(new FinalTaskUnlinkPoster(commonServices));

        if (posterFailed) {
            commonServices.getPosterService().unregisterPoster(plftResponse.getPlRequest().getBarcode());
        }
        return super.processResponse(plftResponse);
    }
}
