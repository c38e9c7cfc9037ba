/*
 * Specialises PricerLabel for posters by answering state-only updates itself instead of delegating
 * them. Such a request finishes with DONE_PROCESS_NEXT unless it carries a poster state update
 * whose new state is FAILED, in which case the command state is FAILED; every other request type
 * goes to the parent class.
 */
package se.tortevio.pricerlabel.poster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataPosterStateUpdate;

public class PosterPricerLabel extends PricerLabel {
    private static final Logger log = LogManager.getLogger(PosterPricerLabel.class);

    public PosterPricerLabel(ValidESLBarcode plBarcode, CommonServices commonServices, ItemServiceInternal itemService) {
        super(plBarcode, commonServices, itemService);
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws DoneProcessNextException {
        if (plRequest.isOfType(PLRequestType.UPDATE_STATE_ONLY)) {
            // The existence check runs first, so getCommandDataAndClear is only called when data
            // is present; that call also removes the data from the request.
            if (!plRequest.commandDataExists(PLRequestTypeDataPosterStateUpdate.class) ||
                    plRequest.getCommandDataAndClear(PLRequestTypeDataPosterStateUpdate.class).getNewState() != ESLState.FAILED) {
                return CommandState.DONE_PROCESS_NEXT;
            } else {
                return CommandState.FAILED;
            }
        } else {
            return super.processRequest(plRequest);
        }
    }
}
