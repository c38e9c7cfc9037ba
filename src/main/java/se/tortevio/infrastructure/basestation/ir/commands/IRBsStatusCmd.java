/*
 * Queries a basestation's operational state and routes the answer into the next start-up step. The
 * constructor may switch an old-model FAULTY basestation's port between fast and slow baud rates.
 * The response handler checks the command byte and then reads the state byte. A state of 0 marks
 * the basestation BOOTING and queues an initialisation chain that fits the baud rate and model. A
 * state of 1, while the basestation is under application state, marks it APPLICATION. It then
 * either loads transceivers or handles the no-transceiver case through a one-time reboot.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.infrastructure.basestation.ir.ComBaudRate;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsStatusCmd extends BSCommand {

    private static final Logger log = LogManager.getLogger(IRBsStatusCmd.class);

    public IRBsStatusCmd(Basestation bs) {
        super(bs, BasestationCommand.TD_GETPAR_STATUS, BasestationParams.PARAM_OPERSTATE);

        // Only a FAULTY old-model basestation toggles, and it does so when the command is
        // constructed, before any frame is sent. For example, a port at FAST switches to SLOW, and
        // the next such command switches it back.
        if (bs.getState() == BasestationState.FAULTY && bs.getType().isOldModel()) {
                // change the baud rate to communicate
            if (bs.getIRTransmissionEngine().getCommunicationPort().getBaudrate() == ComBaudRate.FAST.getValue()) {
                bs.getIRTransmissionEngine().getCommunicationPort().setBaudrate(ComBaudRate.SLOW.getValue());
                log.debug("D90102 : baud rate move to slow mode");
            } else {
                bs.getIRTransmissionEngine().getCommunicationPort().setBaudrate(ComBaudRate.FAST.getValue());
                log.debug("D90103 : baud rate move to fast mode");
            }
        }
    }

    
    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // Byte 4 holds the command id and byte 9 the state. A frame shorter than 10 bytes throws
        // ArrayIndexOutOfBoundsException, not BadResponseException.
        byte cmd = frame[4];

        byte result = frame[9];

        if (cmd != 0x04) {
            throw new BadResponseException("Expected command 4 in response, got: " + cmd);
        }

        switch (result) {
            case 0:
                bs.getStateListener().update(BasestationState.BOOTING);
                // A port already at SLOW gets the mini init chain. A FAST port on a new model gets
                // the boot scan chain. A FAST port on an old model is first set to SLOW, so old
                // models always run the mini init at slow speed.
                if (bs.getIRTransmissionEngine().getCommunicationPort().getBaudrate() ==
                        ComBaudRate.SLOW.getValue()) {
                    bs.getIRTransmissionEngine().addBSCommand(new BSMiniInitCommandChain(bs));
                } else if (!bs.getType().isOldModel()) {
                    bs.getIRTransmissionEngine().addBSCommand(new BsBootScanCommandChain(bs, false));
                } else {
                    bs.getIRTransmissionEngine().getCommunicationPort().setBaudrate(ComBaudRate.SLOW.getValue());
                    bs.getIRTransmissionEngine().addBSCommand(new BSMiniInitCommandChain(bs));
                }
                break;
            case 1:
                // If the basestation is not under application state, a state of 1 changes nothing.
                if (bs.getState().isUnderApplicationState()) {
                    bs.getStateListener().update(BasestationState.APPLICATION);
                    if (bs.getIRTransmissionEngine().getAssignedTransceivers().isEmpty()) {
                        // With no assigned transceivers, the basestation is booted and
                        // TrxFailCounter records the reboot. Once isBsRebooted reports a reboot,
                        // the basestation is marked IRREADY instead of being booted again.
                        if (bs.getIRTransmissionEngine().getTrxFailCounter().isBsRebooted()){
                            bs.getStateListener().update(BasestationState.IRREADY);
                        }else {
                        BasestationProxyImpl.getSingleton().bootBasestation(bs);
                        bs.getIRTransmissionEngine().getTrxFailCounter().addBsReboot();
                        }
                    } else {
                        // With transceivers assigned, IRBsLoadTransceiversChain takes over, and
                        // its listener decides on release and IRREADY.
                        bs.getIRTransmissionEngine().addBSCommand(new IRBsLoadTransceiversChain(bs));
                    }
                }
                break;
            default:
                // Any other state byte is rejected, including negative values.
                throw new BadResponseException("Unexpected state, expected 0 or 1 received: " + result);
        }
    }

    @Override
    public String getName() {
        return "IRBsStatusCmd";
    }
}
