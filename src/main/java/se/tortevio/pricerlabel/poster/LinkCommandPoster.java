/*
 * Handles a poster link request by making sure a poster configuration exists and is marked
 * connected before transmitting. The barcode is first registered with the poster service whatever
 * the configuration state. If no configuration exists, a new one is created and the command fails
 * without transmitting; a configuration in DISCOVERED state is moved to CONNECTED and saved. Other
 * states go straight to transmission through PosterCommand.
 */
package se.tortevio.pricerlabel.poster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class LinkCommandPoster extends PosterCommand {

    private static final Logger log = LogManager.getLogger(LinkCommandPoster.class);

    public LinkCommandPoster(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
        PosterConfiguration posterConfiguration = commonServices.getPosterConfigurationService().getPosterConfiguration(plRequest.getBarcode());
        commonServices.getPosterService().registerPoster(plRequest.getBarcode());
        try {
            if (posterConfiguration == null) {
                posterConfiguration = new PosterConfiguration(plRequest.getBarcode().getBarcode());
                commonServices.getPosterConfigurationService().createPoster(posterConfiguration);
                // Creating the record does not complete the link; FAILED is returned so the
                // request is not transmitted this time.
                return CommandState.FAILED;
            } else if (posterConfiguration.getStatus() == PosterStatus.DISCOVERED) {
                posterConfiguration.setStatus(PosterStatus.CONNECTED);
                commonServices.getPosterConfigurationService().updatePoster(posterConfiguration, false);
            }
        } catch (PricerDBException e) {
            log.error("L52300 : Failed to insert poster configuration", e);
            return CommandState.FAILED;
        }
        return super.processRequest(plRequest);
    }
}
