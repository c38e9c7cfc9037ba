/*
 * Identifies a roaming label by its PL id. Equality and ordering both use only plid, so two states
 * for the same label match whatever their level.
 */
package se.tortevio.plframetransmission.roam;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;

/**
 * Roaming state of a label, ordered by PL id.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"roamLevel"})
public class RoamState implements Comparable<RoamState> {
    private final long plid;
    private final RoamLevel roamLevel;

    public RoamState(PLFTRequestDataRoam req) {
        this.plid = req.getPlftRequest().getBarcode().getPLId();
        this.roamLevel = req.getRoamStage().getRoamLevel();
    }
    @Override
    public int compareTo(RoamState that) {
        // This ordering agrees with equals, as both ignore roamLevel.
        return Long.valueOf(this.plid).compareTo(that.plid);
    }
}
