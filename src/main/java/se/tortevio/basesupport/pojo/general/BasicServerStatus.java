/*
 * Serializable Lombok bean of int counts for the basic server status: basestations and
 * transceivers in total and in error, the transceivers allocated, and the ESLs in total, waiting
 * for update, roaming or with a low battery.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Counts of basestations, transceivers and ESLs for the basic server status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasicServerStatus implements Serializable {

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
