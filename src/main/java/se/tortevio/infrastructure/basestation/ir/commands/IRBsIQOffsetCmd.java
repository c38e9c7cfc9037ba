/*
 * Reads a transceiver's IQ offset and stores it on the transceiver that the parent command is
 * querying. The parent sends the parameter request. The response handler turns two unsigned 16-bit
 * big-endian values from the frame into "first:second" text, sets it on currentTransceiver and
 * saves the transceiver state through the basestation.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsIQOffsetCmd extends IRBsTD_GETTRXPARCmd {

    private static final Logger log = LogManager.getLogger(IRBsIQOffsetCmd.class);

    public IRBsIQOffsetCmd(Basestation bs) {
        super(bs, TransceiverParams.TRXPAR_IQOFFSET);
    }

    

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        currentTransceiver.setIqOffset(getTRXIQOffset(frame));
        bs.saveTRXState(currentTransceiver);
    }

    @Override
    public String getName() {
        return "IRBsIQOffsetCmd";
    }

    private String getTRXIQOffset(byte[] frame) {
        String trxIqOffset = "";
        try{
        // Each value joins a high and a low byte, both masked to unsigned. For example, bytes
        // 0x01,0x02 give 1*256+2 = 258, and 0x00,0x05 give 5, so the text reads "258:5".
        trxIqOffset = (frame[9] & 0xFF) * 256   + (frame[10] & 0xFF) +
                   ":"   +
                ((frame[11] & 0xFF) * 256   + (frame[12] & 0xFF));
        log.debug("D90086 : The TRXIQOffset of TRX <" + currentTransceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: " + bs.getBasestationAddress()
                + " is: " + trxIqOffset);
        } catch(ArrayIndexOutOfBoundsException ex) {
            // A frame shorter than 13 bytes ends up here, and the empty string is still stored and
            // saved.
            log.error("E90091 : The TRXIQOffset failed due to wrong frame data");
        }
        return trxIqOffset;
    }

}
