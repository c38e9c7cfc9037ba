/*
 * Holds the composite key columns that entities inherit through @MappedSuperclass: transceiver id,
 * base station name, port and protocol type. Lombok's @Data generates equals and hashCode over all
 * four fields, which JPA relies on to compare keys.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.esl.type.ProtocolType;

/**
 * Primary key used in entities associated with transmission times using the {@link se.tortevio.esl.type.ProtocolType}.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@MappedSuperclass
public class AbstractTransmissionTimeEntityPK implements Serializable
{

    @Column(name = "TRX_ID")
    private Long trxId;

    @Column(name = "BS_NAME")
    private String bsName;

    @Column(name = "BS_PORT")
    private byte bsPort;

    /**
     * The enum is stored by its constant name, so renaming a constant stops existing rows from
     * mapping back.
     */
    @Column(name = "PROTOCOL_TYPE")
    @Enumerated(EnumType.STRING)
    private ProtocolType protocolType;

}
