/*
 * Walks the base station's transceiver ports one TD_GETTRXPAR hardware-id request at a time and
 * reconciles each reply with the transceivers the IR transmission engine already knows.
 * hasMoreFrames, getFrame and processResponseFrame share the currentTrx counter: getFrame builds
 * the request for port currentTrx, and each processed reply advances it, so ports are visited in
 * order from 0 up to the type's port count. A reply that decodes to null marks a known transceiver
 * at that port faulty. A decoded id creates and saves a new transceiver or updates the stored one.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiversType;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.infra.TransceiverType;

public class IRBsTrxScanCmd extends BSCommand {

	private static final Logger log = LogManager.getLogger(IRBsTrxScanCmd.class);	
	
	// The current trx. Increasing from 0 to number of trx ports.
	private int currentTrx = 0;
	
	public IRBsTrxScanCmd(Basestation bs) {
		// Starts at port 0; nothing but processResponseFrame changes currentTrx.
		super(bs, BasestationCommand.TD_GETTRXPAR, null, true, 0);	
	}
	
	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		
		// The reply is matched to the address (currentTrx, 0), the same one getFrame used, so this
		// relies on one processResponseFrame call following each getFrame.
		TransceiverAddress transceiverAddress  = new TransceiverAddress(currentTrx, 0);
				
		// The map is rebuilt from the engine's list on every reply, so a transceiver added for an
		// earlier port is found; a port with no known transceiver gives null.
		Transceiver trx = getTransceiverMap(bs).get(transceiverAddress);
		String trxHWId = getValueFromResponse(frame);
		// With no id and no known transceiver, nothing is changed here; control still reaches the
		// update call and the counter increment below.
		if (trxHWId == null)
		{
			if(trx != null)
			{
				trx.setHwStatus("Not found");
				trx.setState(TransceiverState.FAULTY);
			
				trx = bs.saveTRXState(trx);
				log.warn("L80209 : TRX " + bs.getName().getName()  + ":"  + transceiverAddress.getTrxAddressDB() + " not found. Set to FAULTY.");
			} 
						
		} else {
			TransceiverType trxType = PricerApplicationContextHolder.getBean(TransceiversType.class).getTrxType(trxHWId);
			// TRX20 and TRX30 families are skipped. The counter still advances, but the engine is
			// not updated and any known transceiver at this port keeps its previous data.
			if (trxType.getFamilyName().equalsIgnoreCase("TRX20")||trxType.getFamilyName().equalsIgnoreCase("TRX30")) {
				log.warn("L90123 : Unsupported TRX20 or TRX30 detected at " + transceiverAddress + ".");
				currentTrx++;
				return;
			}
			// Any TRX40 on a base station whose type is not nTRX clears the engine's
			// all-self-loaded flag; nothing in this command sets it back.
			if(trxType.getFamilyName().equalsIgnoreCase("TRX40") && bs.getType().getBsType() != BasestationTypes.nTRX) {
				bs.getIRTransmissionEngine().setAllTrxSelfLoaded(false);
				log.debug("L90112 : TRX 40 has been found the Firmware Self Loaded Flag set to false");
			}
			log.debug("L80210 : Found transceiver at " + transceiverAddress + " with hwid " +
				trxHWId + ", " + (trx == null ? "new" : "known"));
			// A transceiver for a new port is added to the engine's list before it is saved, and
			// the saved instance replaces the local reference.
			if (trx == null) {
				trx = new Transceiver(trxHWId, transceiverAddress, bs.getName());
				bs.getIRTransmissionEngine().getTransceivers().add(trx);	
				trx = bs.saveTRXState(trx);
			}
			
			// The comparison here is case-sensitive, unlike in IRBsTrxGetRealHwIdCmd, so a change
			// of letter case alone causes a save.
			if (!trx.getHardwareID().equals(trxHWId)) {
				trx.setHardwareID(trxHWId);
				trx = bs.saveTRXState(trx);
			}
			// Set after any save, so the flag is on the instance passed to the engine.
			trx.setAssigned(true);
		}
		bs.getIRTransmissionEngine().updateTransceiver(trx);
		currentTrx++;
	}

	@Override
	public String getName() {
		return "IRBsTrxScanCmd";
	}
	
	@Override
	public boolean hasMoreFrames() {
		// With a port count of 8, frames go to ports 0 to 7, and the scan ends once the eighth
		// processed reply raises currentTrx to 8.
		return currentTrx < bs.getType().getNumOfPorts();
	}

	@Override
	public IRFrame getFrame() {
		// Always requests TRXPAR_HWID, whatever the transceiver's parameter type.
		byte[] abyTRXFrame = BasestationFrameSpecification.getTD_GETTRXPAR(
				TransceiverParams.TRXPAR_HWID.getValue(), 
				new TransceiverAddress(currentTrx, 0).getTRXAddressData());

		currentFrame = new IRFrame(this, abyTRXFrame);		
		
		return currentFrame;
	}
	
	private Map<TransceiverAddress, Transceiver> getTransceiverMap(Basestation bs) {
		// Keyed by TransceiverAddress, so lookup uses that type's equals and hashCode; if two
		// transceivers share an address, the later one in the list wins.
		Map<TransceiverAddress, Transceiver> transceivers = new HashMap<TransceiverAddress, Transceiver>();
		
		List<Transceiver> transceiverAddresses = bs.getIRTransmissionEngine().getTransceivers();
		for (Transceiver trx : transceiverAddresses) {
			transceivers.put(trx.getTransceiverAddress(), trx);
		}
		
		return transceivers;
	}
}
