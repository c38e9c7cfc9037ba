/*
 * Embeddable key with no fields of its own: all its key values, and all of its equality, come from
 * the superclass.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.type.ProtocolType;

/**
 * Key of the total transmission time of one transceiver and protocol.
 */
@Embeddable
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TransmissionTimeTotalEntityPK extends AbstractTransmissionTimeEntityPK
{
    /**
     * Passes all four values to the superclass constructor.
     */
    public TransmissionTimeTotalEntityPK(Long trxId, String bsName, byte bsPort, ProtocolType protocolType)
    {
        super(trxId, bsName, bsPort, protocolType);
    }
}
