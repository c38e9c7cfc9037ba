/*
 * Pairs a full-sweep flag with the subcells used for an IR position transmission.
 */
package se.tortevio.esl.cloud;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.plframetransmission.Subcell;

@Data
@AllArgsConstructor
public class IrPosIrTransmissionInfo {

	private boolean fullSweep;
	private Collection<Subcell> transmissionSubcells;
	
}
