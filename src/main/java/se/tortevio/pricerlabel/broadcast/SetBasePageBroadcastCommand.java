/*
 * Broadcasts a set-base-page command to every enabled subcell and counts the outstanding
 * broadcasts on the originating PLRequest. processRequest reads the mode from
 * SetBasePageRequestData and an optional update flag. It sets the delayed-broadcast counter to the
 * number of subcells, then gives each subcell its own request and data generator. Each queued
 * request lowers the counter once when its response arrives in processResponse. If a generator
 * reports nothing to send, the counter is lowered at once for that subcell and every later one.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePageBroadcast;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageBroadcastCommand extends NonDisplayCommand {

    private static final Logger log = LogManager.getLogger(SetBasePageBroadcastCommand.class);

    public SetBasePageBroadcastCommand(BroadcastPricerLabel broadcastPricerLabel, CommonServices commonServices) {
        super(broadcastPricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
        Boolean useSetBasepage;
        // Without SetBasePageRequestData, nothing is sent and the counter is never set. The mode
        // data is only read, not cleared.
        if (!plRequest.commandDataExists(SetBasePageRequestData.class)) {
            log.info("L67380 : Internal Error, SetBasePage command not sent, no argument");
            return CommandState.DONE_PROCESS_NEXT;
        } else {
            useSetBasepage = plRequest.getCommandData(SetBasePageRequestData.class).isModeNormal();
        }

        // Defaults to false when the request holds no PLRequestTypeDataSetBasePageBroadcast value.
        Boolean updateMode = plRequest.getCommandValueAndClear(PLRequestTypeDataSetBasePageBroadcast.class, false);
        
        List<Subcell> allSubcells = commonServices.getSubcellService().getAllEnabledSubcells();
        // With no enabled subcells, the method returns before the counter is set.
        if (allSubcells.isEmpty()) {
            return CommandState.DONE_PROCESS_NEXT;
        }
        // Sets one pending item per subcell before anything is queued, so the count is complete
        // before the first response can lower it.
        plRequest.setNumItemDelayedBroadcast(allSubcells.size());
        int queued = 0;
        for (Subcell subcell : allSubcells) {
            PLFTRequest plftRequest = PLFTRequestFactory.createBroadCastTransmissionRequest(subcell, plRequest, 0);
            PLFTDataGenerator dataGen = PLFTDataGeneratorFactory.getSetBasePageBroadcastTransmissionGenerator(plftRequest, useSetBasepage, getAccessCodeForTransmission(),
                    commonServices.getDevCap(), commonServices.getConfigService(), updateMode);
            plftRequest.getData(null).setDataGenerator(dataGen);
            if (!plftRequest.getData(null).haveDataToTransmit()) {
                log.debug("D43733 : No TransmissionRequest in SetBasePageBroadcast nothing to transmit");
                // Releases the pending items of this subcell and of all later ones. Example: 4
                // subcells, and the third has no data (queued = 2). The loop lowers the count
                // twice, which leaves 2 for the responses of the two requests already queued.
                for (int i = queued; i < allSubcells.size(); i++) {
                    plRequest.decreaseNumItemDelayedBroadcast();
                }
                return CommandState.DONE_PROCESS_NEXT;
            }
            addForTransmission(plftRequest);
            queued++;
            log.debug("D43734 : Added SetBasePage TransmissionRequest to subcell " + subcell);
        }
        log.info("I43735 : SetBasePage command successfully processed ");
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    public CommandState processResponse(PLFTResponse plftResponse) {
        // Every response counts one queued subcell as finished, whatever its result.
        plftResponse.getPlRequest().decreaseNumItemDelayedBroadcast();
        return CommandState.DONE_PROCESS_NEXT;
    }

}
