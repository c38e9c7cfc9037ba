/*
 * Wraps a basestation address string. Lombok supplies the accessors and builds equals and hashCode
 * from that one field, while toString is written by hand.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The network address of a basestation.
 */
@Data
@AllArgsConstructor
public class BasestationAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String address;

    /** The plain address, as the partner APIs copy it into their String fields and the logs print it. */
    @Override
    public String toString() {
        // Returns null when the address is null.
        return address;
    }
}
