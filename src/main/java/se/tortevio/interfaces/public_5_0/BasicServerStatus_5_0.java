/*
 * Nine int counters returned by getBasicServerStatus. All are primitives, so a counter that was
 * never filled reads 0, never null.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Public 5.0 summary of the server state, copied from the internal BasicServerStatus.
 */
@Data
@NoArgsConstructor
public class BasicServerStatus_5_0 implements Serializable {

    /**
     * Kept at 1 so Java serialization still matches when fields are only added; a field missing
     * from the stream reads as 0 on the receiving side.
     */
    private static final long serialVersionUID = 1L;

    private int totalNumBasestations;
    private int totalNumErrorBasestations;
    private int totalNumTranceivers;
    private int totalNumErrorTranceivers;
    private int totalAllocatedNumTranceivers;
    private int totalNumESLs;
    private int totalNumESLsInWaitingForUpdate;
    private int totalNumESLsInRoaming;
    private int totalNumESLsWithLowBattery;
}
