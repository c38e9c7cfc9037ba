/*
 * JPA entity for the trx_transmission_time_daily table: the transmission time, kept by the
 * superclass, under a key of transceiver, protocol and day.
 */
package se.tortevio.jpa.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Transmission time of one transceiver and protocol on one day.
 */
@Entity
@Table(name = "trx_transmission_time_daily")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TransmissionTimeDailyEntity extends AbstractTransmissionTimeEntity
{
    /**
     * An embedded composite key, so transceiver, base station, port, protocol and date together
     * identify the row.
     */
    @EmbeddedId
    private TransmissionTimeDailyEntityPK id;

    /**
     * The time goes to the superclass; the key is kept here.
     */
    public TransmissionTimeDailyEntity(TransmissionTimeDailyEntityPK id, Long transmissionTime)
    {
        super(transmissionTime);
        this.id = id;
    }
}
