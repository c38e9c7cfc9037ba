/*
 * Supplies a new home subcell and the roam stage to apply on ack.
 */
package se.tortevio.plframetransmission;

import se.tortevio.plframetransmission.roam.RoamStage;

public interface ProvidesNewSubcellInformation {
	
	public Subcell getNewHomeSubcell();
	
	public RoamStage getRoamStageOnAck();
}
