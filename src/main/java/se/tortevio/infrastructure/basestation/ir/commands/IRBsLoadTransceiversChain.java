/*
 * Queries transceiver type and then transceiver status for a basestation, in that order. When the
 * chain finishes, its listener does one of three things. It stops if a reboot is needed and not
 * every transceiver is in application mode. It queues the TRX50 extra chain if TRX50 exists.
 * Otherwise it releases the basestation and marks it IRREADY.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsLoadTransceiversChain extends BSCommandChain {

    public IRBsLoadTransceiversChain(Basestation bs) {
        super(bs, new CommandChainListener() {
            @Override
            public void chainDone() {
                // Returning here skips both the release and the IRREADY update.
                if (!bs.getIRTransmissionEngine().allTRXinAppMode() && bs.getIRTransmissionEngine().rebootNeeded()) {
                    return;
                }
                // With TRX50 present, the release and the IRREADY update move to
                // IRBsTRX50ExtraCommands, whose listener does both once its commands finish.
                if (bs.getIRTransmissionEngine().isTRX50Exist()) {
                    bs.getIRTransmissionEngine().addBSCommand(new IRBsTRX50ExtraCommands(bs));
                } else {
                    bs.getIRTransmissionEngine().releaseBS();
                    bs.getStateListener().update(BasestationState.IRREADY);
                }
            }
        });

        List<BSCommand> commands = new ArrayList<BSCommand>();

        commands.add(new IRBsTrxType(bs));
        commands.add(new IRBsTrxStatusCmd(bs));

        setCommands(commands);
    }

    @Override
    public String getChainName() {
        return "IRBsLoadTransceiversChain";
    }
}
