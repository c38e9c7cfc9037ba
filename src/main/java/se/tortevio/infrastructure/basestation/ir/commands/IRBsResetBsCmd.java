/*
 * Sends a TD_SETPAR frame to a basestation. After the response wait, it reconnects the
 * transmission engine and queues an initialisation chain chosen by model. The constructor passes
 * the basestation type's reboot time to BSCommand as the delay. waitForResponse is final, so
 * subclasses cannot skip the reconnect and the follow-up chain.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsResetBsCmd extends BSCommand {

    private static final Logger log = LogManager.getLogger(IRBsResetBsCmd.class);
    
    
    public IRBsResetBsCmd(Basestation bs) {
        // getRebootTime() must be non-null because intValue() is called on it. The flag here is
        // false, whereas the delayed IRBsRebootTrxCmd constructor passes true.
        super(bs, BasestationCommand.TD_SETPAR, null,false,bs.getType().getRebootTime().intValue());
    }

    @Override
    public IRFrame getFrame() {
       // Parameter 17 is sent with one byte, and that byte is zero because new byte[1] is
       // zero-filled.
       currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_SETPARCommand((byte) 17, new byte[1]));
       return currentFrame;
    }

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        return "IRBsResetBsCmd";
    }

    @Override
    public final void waitForResponse() throws FrameGenerationFailure, InfrastructureFailure {
        // The reconnect runs only after the parent's wait returns. If that wait throws, no
        // reconnect happens and no chain is queued.
        super.waitForResponse();
        try {
            bs.getIRTransmissionEngine().reconnect();
        } catch (BsConnectionException e) {
            log.error("E90087 : problem in reconnect to the basestation "+bs.getBasestationAddress()+" after restart"+e.getMessage());
            // A failed reconnect is rethrown as InfrastructureFailure with its cause, and no
            // initialisation chain is queued.
            throw new InfrastructureFailure("problem in reconnecting",e);
        }
        // Old models get BSMiniInitCommandChain and others get BsBootScanCommandChain with false.
        // IRBsStatusCmd makes the same split for a booting basestation.
        if (bs.getType().isOldModel()) {
            bs.getIRTransmissionEngine().addBSCommand(new BSMiniInitCommandChain(bs));
        } else {
            bs.getIRTransmissionEngine().addBSCommand(new BsBootScanCommandChain(bs,false));
        }
    }
}
