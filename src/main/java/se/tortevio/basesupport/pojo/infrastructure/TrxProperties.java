/*
 * Pairs a transceiver address with the status byte of that transceiver.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A transceiver address and the status byte of that transceiver.
 */
@Data
@AllArgsConstructor
public class TrxProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private TransceiverAddress address;
    /**
     * A Java byte is signed, so a status value above 127 reads as negative.
     */
    private byte trxStatus;
}
