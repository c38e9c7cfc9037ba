/*
 * Records how far a label has got through roaming: its level, the sweep count within that level,
 * and when it entered roaming. incrementRoamStage moves it on by one sweep and passes from FAST to
 * NORMAL to SLOW once a level's configured sweep count is used up. SLOW has no end and just keeps
 * counting.
 */
package se.tortevio.plframetransmission.roam;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Data;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

@Data
public class RoamStage implements Serializable {
    private RoamLevel roamLevel = RoamLevel.FAST;
    private int roamSweep = 1;
    private Timestamp enteredRoaming = null;

    public RoamStage(RoamLevel roamLevel, int roamSweep, Timestamp enteredRoaming) {
        this.roamLevel = roamLevel;
        this.roamSweep = roamSweep;
        this.enteredRoaming = enteredRoaming;
    }

    public void incrementRoamLevel() {
        if ((roamLevel == RoamLevel.FAST) || ((roamLevel == RoamLevel.NORMAL))) {
            if (roamLevel == RoamLevel.FAST) {
                roamLevel = RoamLevel.NORMAL;
            } else if (roamLevel == RoamLevel.NORMAL) {
                roamLevel = RoamLevel.SLOW;
            }
            // Only reached at FAST or NORMAL, so at SLOW the level and the sweep count stay
            // unchanged.
            roamSweep = 1; //reset number of sweeps at entry to new level
        }
    }

    public void incrementRoamStage() {
        if (getRoamLevel() == RoamLevel.FAST) {
            // With FAST_ROAMING_SWEEPS of 3, successive calls take the sweep from 1 to 2 to 3, and
            // the fourth call moves to NORMAL at sweep 1.
            if (roamSweep < RoamingConfigInfo.getSingleton().getFastRoamingSweeps()) {
                incrementRoamSweep();
            } else {
                incrementRoamLevel();
            }
        } else if (getRoamLevel() == RoamLevel.NORMAL) {
            if (roamSweep < RoamingConfigInfo.getSingleton().getNormalRoamingSweeps()) {
                incrementRoamSweep();
            } else {
                incrementRoamLevel();
            }
        } else if (getRoamLevel() == RoamLevel.SLOW) {
            incrementRoamSweep();
        }
    }

    public void incrementRoamSweep() {
        roamSweep++;
    }

    public boolean isFastRoaming() {
        return (roamLevel == RoamLevel.FAST);
    }
}
