/*
 * Base for commands that send one TD_GETTRXPAR frame per transceiver. A copy of the engine's
 * assigned transceivers is taken at construction. Each getFrame call removes the first transceiver
 * and builds a frame from trxParam and that transceiver's address, and hasMoreFrames stays true
 * until the list is empty. Subclasses may replace the list or the parameter.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public abstract class TRXCommand extends BSCommand {

	protected List<Transceiver> transceivers;
	protected Transceiver currentTransceiver = null;
	private TransceiverParams trxParam;

	protected TRXCommand(Basestation bs, BasestationCommand command, TransceiverParams trxParam) {
		super(bs, command, null);
		// The ArrayList copy means removals here leave the engine's own collection untouched.
		transceivers = new ArrayList<Transceiver>(bs.getIRTransmissionEngine().getAssignedTransceivers());
		this.trxParam = trxParam;
	}

	@Override
	public boolean hasMoreFrames() {
		return transceivers.size() > 0;
	}

	protected void loadCurrentTransceiver(){
		// This throws IndexOutOfBoundsException on an empty list, so it must be guarded by
		// hasMoreFrames.
		this.currentTransceiver = transceivers.remove(0);
	}
	

	protected IRFrame prepareFrame() {
		// Needs loadCurrentTransceiver to have run first, or currentTransceiver is still null.
		byte[] abyTRXFrame = BasestationFrameSpecification.getTD_GETTRXPAR(trxParam.getValue(), currentTransceiver.getTransceiverAddress().getTRXAddressData());
		currentFrame = new IRFrame(this, abyTRXFrame);
		return currentFrame;
	}

	@Override
	public IRFrame getFrame() {
		loadCurrentTransceiver();
		return prepareFrame();
	}

	protected void setTrxParam(TransceiverParams trxParam) {
		// The new parameter applies to every frame built after this call.
		this.trxParam = trxParam;
	}
}
