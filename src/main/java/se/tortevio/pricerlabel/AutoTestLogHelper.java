/*
 * Writes debug log lines that trace each label request and each frame-transmission response, with
 * the command that was generated and the status it returned.
 */
package se.tortevio.pricerlabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.cmd.Command;

public class AutoTestLogHelper {
    
    private static final Logger log = LogManager.getLogger(AutoTestLogHelper.class);

    public static void logRequest(PLRequest plRrequest, Command cmd, CommandState state) {
        // The arguments are suppliers, so log4j runs the barcode, type and class-name lookups only
        // when debug logging is enabled.
        log.debug("A18544 : {} Request received, Type: {}, generated command {}, cmd returned status: {}",
                new Supplier[]{plRrequest::getBarcode,  plRrequest::getRequestType,
                () -> cmd.getClass().getSimpleName(),
                () -> state});
    }

    public static void logResponse(PLFTResponse plftResponse, Command cmd, CommandState state) {
        // The barcode comes from the frame-transmission request, but the type comes from the
        // original label request that the response holds.
        log.debug("A18545 : {} Response received, Type: {}, generated command {}, cmd returned status: {}, state [RFT]: [{}]",
                new Supplier[]{() -> plftResponse.getPlftRequest().getBarcode(),  () -> plftResponse.getPlRequest().getRequestType(),
                () ->cmd.getClass().getSimpleName(), () -> state,
                plftResponse::rftState});
    }
}
