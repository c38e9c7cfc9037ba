/*
 * Embeddable key that adds a date text to the transceiver and protocol fields of its superclass.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.type.ProtocolType;

/**
 * Key of the transmission time of one transceiver and protocol on one day. The day is kept as
 * formatted text that sorts by date.
 */
@Embeddable
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TransmissionTimeDailyEntityPK extends AbstractTransmissionTimeEntityPK
{
    @Column(name = "DATE")
    private String date;

    /**
     * The first four values go to the superclass; only date is kept here.
     */
    public TransmissionTimeDailyEntityPK(Long trxId, String bsName, byte bsPort, ProtocolType protocolType, String date)
    {
        super(trxId, bsName, bsPort, protocolType);
        this.date = date;
    }
}
