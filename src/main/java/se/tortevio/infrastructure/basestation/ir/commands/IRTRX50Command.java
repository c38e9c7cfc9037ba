/*
 * Narrows the transceiver list that TRXCommand builds down to the assigned transceivers whose par
 * type is 18 or higher.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public abstract class IRTRX50Command extends TRXCommand {

	public IRTRX50Command(Basestation bs, BasestationCommand command, TransceiverParams trxParam) {
		super(bs, command, trxParam);
		// This replaces the full list set by the super constructor.
		transceivers = new ArrayList<>();
		List<Transceiver> allTransceivers = new ArrayList<>(bs.getIRTransmissionEngine().getAssignedTransceivers());

		for (Transceiver trx : allTransceivers) {
			// The bound is inclusive: par type 18 is kept and 17 is skipped.
			if (trx.getParType() >= 18) {
				transceivers.add(trx);
			} 
		}
	}
}
