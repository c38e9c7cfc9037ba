/*
 * Serializable Lombok bean describing the last transmitted request: a string request type, an int
 * ESL type id, and long values for the transmission time and the rate.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A snapshot of the last transmitted request: its type, the ESL type, the calculated transmission time and the rate it allows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransmissionRequestSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestType;
    private int plTypeId;
    private long transmissionTime;
    private long rate;
}
