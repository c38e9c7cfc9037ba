package se.tortevio.infrastructure.basestation.ir.protocol;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;

/**
 * Maps a label barcode to its protocol, and a protocol to its configured retransmission count.
 */
public interface IrProtocolService {

    /**
     * Get Protocol related to given label barcode
     * 
     * @param barcode of label
     * 
     * @return found protocol
     */
    public ProtocolSpecification get(ValidESLBarcode barcode);
    
    /**
     * Get retransmissions based on protocol
     * 
     * @param protocol - Support protocol
     * @return retransmissions
     */
    public int getRetransmissions(final ProtocolSpecification protocol);
}
