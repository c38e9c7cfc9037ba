/*
 * JPA entity for the trx_transmission_time_total table: the transmission time, kept by the
 * superclass, under a key of transceiver and protocol with no date.
 */
package se.tortevio.jpa.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Total transmission time of one transceiver and protocol.
 */
@Entity
@Table(name = "trx_transmission_time_total")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TransmissionTimeTotalEntity extends AbstractTransmissionTimeEntity
{
    /**
     * An embedded composite key whose fields all come from the superclass of
     * TransmissionTimeTotalEntityPK.
     */
    @EmbeddedId
    private TransmissionTimeTotalEntityPK id;

    /**
     * The time goes to the superclass; the key is kept here.
     */
    public TransmissionTimeTotalEntity(TransmissionTimeTotalEntityPK id, Long transmissionTime)
    {
        super(transmissionTime);
        this.id = id;
    }
}
