/*
 * Response data for a roaming transmission, carrying the new home subcell and the roam stage to
 * apply on acknowledgement on top of the base data's link to its response.
 */
package se.tortevio.plframetransmission.response;

import se.tortevio.plframetransmission.ProvidesNewSubcellInformation;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.roam.RoamStage;

public class PLFTResponseDataRoam extends PLFTResponseDataImpl implements ProvidesNewSubcellInformation {
    private RoamStage roamStageOnAck;
    private final Subcell newHomeSubcell;

    public PLFTResponseDataRoam(PLFTResponse plftResponse, Subcell newHomeSubcell) {
        super(plftResponse);
        this.newHomeSubcell = newHomeSubcell;
        // Constructing this clears the response's roaming flag, which then shows as 0 in rftState
        // and in diagnostics.
        plftResponse.setRoaming(false);
    }

    @Override
    public String toString() {
        return "PLFTResponseDataRoam(super=" + super.toString() + ", roamStageOnAck=" + this.getRoamStageOnAck() + ", newHomeSubcell=" + this.getNewHomeSubcell() + ")";
    }

    @Override
    public RoamStage getRoamStageOnAck() {
        return this.roamStageOnAck;
    }

    public void setRoamStageOnAck(RoamStage roamStageOnAck) {
        // Stays null unless set, and toString prints whatever is held.
        this.roamStageOnAck = roamStageOnAck;
    }

    @Override
    public Subcell getNewHomeSubcell() {
        return this.newHomeSubcell;
    }
}
