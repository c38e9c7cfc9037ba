package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Abstract entity holding a transmission time.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@MappedSuperclass
public abstract class AbstractTransmissionTimeEntity
{

    @Column(name = "TRANSMISSION_TIME")
    private Long transmissionTime;

    /**
     * Increase the attached transmission time value with {@code transmissionTime}.
     * @param transmissionTime  the increment.
     */
    public void increaseTransmissionTime(Long transmissionTime)
    {
        // Unboxes both values, so a null field or argument throws NullPointerException. A sum past
        // Long.MAX_VALUE wraps.
        this.transmissionTime += transmissionTime;
    }

}
