/*
 * Response data bound to one response, plus a static parser that turns a frame's response bytes
 * into per-transmitter acknowledgements. The parser reads a byte count, walks two-byte entries,
 * and either keeps only acknowledged entries or, when a system parameter is positive, records
 * every entry with a strength derived from a hash.
 */
package se.tortevio.plframetransmission.response;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;

public class PLFTResponseDataImpl implements PLFTResponseData {
    private static final Logger log = LogManager.getLogger(PLFTResponseDataImpl.class);
    protected final PLFTResponse plftResponse;

    public PLFTResponseDataImpl(PLFTResponse plftResponse) {
        this.plftResponse = plftResponse;
    }

    public static ResponseInfoList calculateResponseInfo(Frame frame) {
        ResponseInfoList trxResponseList = new ResponseInfoList();
        // Resolved outside the try block, so a failure in this lookup chain propagates instead of
        // being logged.
        String bsName = frame.getPlftRequest().getPlRequest().getSubcell().getBasestation().getName().getName();

        try {
            byte[] frameData = frame.getResponseFrameBytes();
            // Bytes 7 and 8 give the byte count of the entries that start at index 9; a count of 4
            // yields entries at 9 and 11.
            int length = ByteCharConvUtil.unsignedShortToInt(ByteCharConvUtil.copyOf(frameData, 7, 2));
            // 7 is start index for trx
            // respones; +2 since first trx response
            // byte is at index 9
            for (int i = 9; i < 9 + length; i += 2) { // every trxresponse
                // is two
                // bytes
                int nPort = frameData[i] & 0x1f;// port
                // Bits 0 to 4 hold the port, bits 5 and 6 the cable index, bit 7 the ack flag;
                // byte 0xA3 gives port 4 and cable index 2 after the increments below, with ack
                // set.
                int nCableIndex = (frameData[i] & 0x60) >> 5;// cableindex
                nPort++;// adjust Port to 1-based
                nCableIndex++;// adjust Cable Index to 1-based
                // Low four bits of the second byte, so 0 to 15 here.
                int ackStrength = frameData[i + 1] & 0xf;
                int ack = frameData[i] & 0x80;
                // The parameter is looked up again for every entry.
                if ((PricerApplicationContextHolder.getBean(SystemParameterInternal.class)
                        .getInt(SystemParameters.UPDATE_SUCCESS) > 0)) {
                    // Derive a deterministic ack strength from label, subcell and transmitter
                    String barcode = frame.getPlftRequest().getBarcode().getBarcode();
                    String subcell = frame.getPlftRequest().getSubcell().getSubcellId();
                    // Math.abs applies after the modulo, so the value stays within 0 to 15 before
                    // adding 1, and the same label, subcell and transmitter always give the same
                    // strength.
                    ackStrength = Math.abs(Hashing.md5() //
                            .newHasher() //
                            .putString(barcode, StandardCharsets.UTF_8) // Barcode
                            .putString(subcell, StandardCharsets.UTF_8) // Subcell
                            .putInt(nPort) // Transmitter
                            .putInt(nCableIndex) // Cable index
                            .hash() //
                            .asInt() % 16) + 1; // Range 1..16
                    // In this branch every entry is recorded, acknowledged or not.
                    trxResponseList.addResponse(new ResponseInfo(bsName, ackStrength, nPort, nCableIndex));
                } else {
                    if (ack > 0) {
                        // Shifts the 0 to 15 frame strength to 1 to 16, the same range as the
                        // hashed value; unacknowledged entries are dropped.
                        ackStrength++;
                        trxResponseList.addResponse(new ResponseInfo(bsName, ackStrength, nPort, nCableIndex));

                    }
                }
            }
        } catch (InvalidFrameStateException e) {
            // An invalid frame state is only logged; the list built so far is returned.
            log.debug("D43740 : InvalidFrameStateException in setTRXResponseList " + e.getMessage()); //$NON-NLS-1$
        }
        return trxResponseList;
    }

    @Override
    public String toString() {
        return "PLFTResponseDataImpl(plftResponse=" + this.getPlftResponse() + ")";
    }

    public PLFTResponse getPlftResponse() {
        return this.plftResponse;
    }
}
