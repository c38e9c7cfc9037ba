/*
 * Serializable value of two ints. Lombok's equals and hashCode compare both, so it can serve as a
 * map or set key.
 */
package se.tortevio.basesupport.pojo.transmission;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The id of an ESL radio protocol: its family and its revision.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLProtocolId implements Serializable {

    private static final long serialVersionUID = 1L;

    private int family;
    private int revision;
}
