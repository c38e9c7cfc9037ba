/*
 * Polls the status parameter of each transceiver the IR transmission engine knows, one
 * TD_GETTRXPAR request at a time, and saves the resulting TransceiverState. getFrame takes a
 * snapshot of the engine's list on its first call and removes one transceiver per frame into
 * currentTransceiver. processResponseFrame applies the reply to that transceiver, so the two calls
 * must alternate. hasMoreFrames reports whether the snapshot still holds transceivers.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public class IRBsTrxStatusCmd extends BSCommand {

	private static final Logger log = LogManager.getLogger(IRBsTrxStatusCmd.class);
		
	// 4 = BootLoader and 5 = APPLICATION, any other value is treated as FAULTY
	private static final int TRX_STATE_BOOT = 4;
	private static final int TRX_STATE_APPLICATION = 5;
	
	/**
	 * Queue of transceivers still to poll; it stays empty until getFrame's first call fills it.
	 */
	private List<Transceiver> transceivers = new ArrayList<Transceiver>();
	
	private Transceiver currentTransceiver = null;
	
	/**
	 * Set on the first getFrame so that the snapshot is taken only once; later changes to the
	 * engine's list are not picked up by this run.
	 */
	private boolean isLoaded = false;
	
	protected IRBsTrxStatusCmd(Basestation bs) {
		super(bs, BasestationCommand.TD_GETTRXPAR, null, true, 0);
	}
	
	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// currentTransceiver is the one removed by the latest getFrame call.
		currentTransceiver.setState(getStatusFromResponse(frame));
		bs.saveTRXState(currentTransceiver);
	}

	@Override
	public String getName() {
		return "IRBsTrxStatusCmd";
	}
	
	@Override
	public boolean hasMoreFrames() {
		// Reads only the queue: before the first getFrame it is empty, and this returns false.
		return transceivers.size() > 0;
	}

	@Override
	public IRFrame getFrame() {
		if (!isLoaded) {
			// A copy is taken, so removing entries below leaves the engine's own list unchanged.
			transceivers = new ArrayList<Transceiver>(bs.getIRTransmissionEngine().getTransceivers());
			isLoaded = true;
		}
		// Removing from the front visits transceivers in the engine's list order; if the list is
		// empty, this throws IndexOutOfBoundsException.
		currentTransceiver = transceivers.remove(0);
		byte[] abyTRXFrame = BasestationFrameSpecification.getTD_GETTRXPAR(
				TransceiverParams.TRXPAR_STATUS.getValue(),
				currentTransceiver.getTransceiverAddress().getTRXAddressData());
		
		currentFrame = new IRFrame(this, abyTRXFrame);		
		
		return currentFrame;
	}
	
	private TransceiverState getStatusFromResponse( byte[] frame ) 
	{
		TransceiverState stateResponse;
		
    	// frame[9] is a signed byte compared with the int constants, so only exact values 5 and 4
    	// match; for example, 3 or 0xFF becomes FAULTY.
    	if(frame[9] == TRX_STATE_APPLICATION)
    	{
    		stateResponse = TransceiverState.APPLICATION;
    	} 
    	else if(frame[9] == TRX_STATE_BOOT)
    	{
    		stateResponse = TransceiverState.BOOT;
    	}
    	else
    	{	
    		stateResponse = TransceiverState.FAULTY;
    	}
    	
    	log.debug("D14147 : " +bs.getBasestationAddress()+" Inside TRXStatusCmd in processResponseFrame TRX STATE is " + stateResponse.name() + " :: TRX ADDRESS = " + currentTransceiver.getTransceiverAddress().getTrxAddressDB());
    	
		return stateResponse;	
	}
	
}
