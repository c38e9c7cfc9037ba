/*
 * IRBsLoadTransceiversChain queues this chain when TRX50 transceivers exist. It queues real
 * hardware id, name and C3 mode commands, then calibration commands for the assigned transceivers
 * in batches. Each batch builds a temporary Subcell from transceiver addresses, masks it, and
 * appends the commands of a calibration chain created without a listener. When the chain is done,
 * its listener releases the basestation and marks it IRREADY.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.Subcell;

public class IRBsTRX50ExtraCommands extends BSCommandChain {

    public IRBsTRX50ExtraCommands(Basestation bs) {
        super(bs, new CommandChainListener() {
            @Override
            public void chainDone() {
                bs.getIRTransmissionEngine().releaseBS();
                bs.getStateListener().update(BasestationState.IRREADY);
             
            }
        });
      
        List<BSCommand> commands = new ArrayList<BSCommand>();
        commands.add(new IRBsTrxGetRealHwIdCmd(bs));
        commands.add(new IRBsTrxGetName(bs));
        commands.add(new IRBsTrxSetC3Mode(bs));
        // Calibration commands come last, after the three setup commands.
        commands.addAll(prepareCalibration(bs));
        
        setCommands(commands);
    }

    /**
     * Splits the assigned transceivers into batches of at most MAX_TRX. Each full batch is flushed
     * as soon as its twelfth address is added.
     */
    private List<BSCommand> prepareCalibration(Basestation bs) {
        final int MAX_TRX = 12;
        List<BSCommand> commands = new ArrayList<BSCommand>();
        Set<Transceiver> trxs = bs.getIRTransmissionEngine().getAssignedTransceivers();

        int counter = 0;
        Set<TransceiverAddress> trxAddress = new HashSet<TransceiverAddress>();
        // For example, 30 transceivers give batches of 12, 12 and 6, and each batch adds its own
        // mask command and calibration commands.
        for (Transceiver trx : trxs) {
            counter++;
            // Only the port number and cable index are carried into the batch.
            trxAddress.add(new TransceiverAddress(trx.getTransceiverAddress().getPortNoForDB(), trx.getTransceiverAddress().getCableIndexForDB()));
            if (counter == MAX_TRX) {
                counter = 0;
                commands.addAll(sendCalibration(trxAddress, bs));
                // The counter and the set reset so the next batch starts empty.
                trxAddress.clear();
            }
        }
        // Flushes the last partial batch. With an exact multiple of 12, or with no assigned
        // transceivers, nothing more is added, so zero transceivers produce no calibration
        // commands.
        if (!trxAddress.isEmpty()) {
            commands.addAll(sendCalibration(trxAddress, bs));
        }
        return commands;
    }

    private List<BSCommand> sendCalibration(Set<TransceiverAddress> trxAddress, Basestation bs) {
        List<BSCommand> commands = new ArrayList<BSCommand>();
        // A Subcell is built for each batch to derive its address list and calibration chain.
        // Apart from the batch and the basestation, its arguments are fixed values plus the
        // current time.
        Subcell subcell = new Subcell("0", bs, trxAddress, false, SubcellState.resolve(1), System.currentTimeMillis(), 0L, 0L, "");
        // The mask command is queued before the calibration commands, so within each batch it runs
        // first.
        commands.add(new IRMaskSubcellCmd(bs, subcell.getTRXAddressList()));
        // Only the chain's command list is taken. The chain object itself, created without a
        // listener, is not queued.
        commands.addAll((IRCalibrationCommandChain.createIRCalibrationCommandChainNoListener(subcell)).getCommands());
        return commands;
    }

    @Override
    public String getChainName() {
        return "IRBsTRX50ExtraCommands";
    }
}
