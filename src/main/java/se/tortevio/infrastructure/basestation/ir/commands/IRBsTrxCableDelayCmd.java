/*
 * Reads a transceiver's cable delay through the parent's parameter request, stores response byte 9
 * on the current transceiver and saves its state.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxCableDelayCmd extends IRBsTD_GETTRXPARCmd {

    public IRBsTrxCableDelayCmd(Basestation bs) {
        super(bs, TransceiverParams.TRXPAR_DELAY);
    }

   
    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // Unlike the IQ offset bytes, this byte is not masked with 0xFF, so raw values of 0x80 and
        // above arrive negative.
        currentTransceiver.setCableDelay(frame[9]);
        bs.saveTRXState(currentTransceiver);
    }

    @Override
    public String getName() {
        return "IRBsTrxCableDelayCmd";
    }
}
