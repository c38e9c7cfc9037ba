/*
 * Carries out basestation operations for callers through the infrastructure service. Unassigning
 * splits the given transceivers by the family looked up from each HWID. It removes the non-TRX30
 * ones from the basestation's IR transmission engine and from storage, then rejects any TRX30
 * ones. Reboot requests are refused while the basestation boots or transmits; otherwise they go to
 * bootBasestation, which only reboots a connected engine. A heavy status command chain can be
 * queued on the IR engine, and getCommandID hands out cyclic ids from a class-wide counter.
 */
package se.tortevio.infrastructure.basestation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.exceptions.BasestationNotReadyException;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.ir.TransceiversType;
import se.tortevio.infrastructure.basestation.ir.commands.BSStatusCommandChain;
import se.tortevio.infrastructure.basestation.ir.to_remove.TransceiverAddressHWIDMap;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.infra.TransceiverType;

@Component("BasestationProxy")
public class BasestationProxyImpl implements BasestationProxyInternal {

	// Get Loggers
	private static final Logger log = LogManager.getLogger(BasestationProxyImpl.class);

	private final TransceiversType transceiversType;
	private InfrastructureServiceInternal infraService;

	protected static volatile BasestationProxyImpl theSingleton;
	/**
	 * Shared by all instances and changed only inside the class-locked getCommandID.
	 */
	private static int nCommandID = 0;

	/**
	 * When the counter reaches this value it is reset to 1, so ids run from 1 to 999.
	 */
	private static final int MAX_COMMANDID = 1000;
	private final Semaphore available = new Semaphore(0); // However we creat the semaphore with 0 permits initially, so
															// that we can then call release as many times as we have
															// basestations with NO LIMITS of maximum available.

	/**
	 * Constructor
	 */
	@Autowired
	protected BasestationProxyImpl(InfrastructureServiceInternal infrastructureService, TransceiversType transceiversType) {
		this.infraService = infrastructureService;
		this.transceiversType = transceiversType;
	}

	/**
	 * @return the singleton class for the BasestationProxy
	 *
	 */
	
	public static BasestationProxyInternal getSingleton() {

		// Returns the Spring bean registered for the interface type; the theSingleton field is not
		// read here.
		return PricerApplicationContextHolder.getBean(BasestationProxyInternal.class);

	}

	/*
	 * bridge the gap between the GUI and real TRX address
	 */
	private TransceiverAddressHWIDMap convertGUITRXaddressToReal(TransceiverAddressHWIDMap trxAdrHWIDMap) {
		// Each GUI coordinate is one above the real one: GUI port 3, cable 2 becomes real port 2,
		// cable 1, and the HWID is carried over unchanged.
		return new TransceiverAddressHWIDMap(
				new TransceiverAddress(trxAdrHWIDMap.getTransceiverAddress().getPortNo() - 1,
						trxAdrHWIDMap.getTransceiverAddress().getCableIndex() - 1),
				trxAdrHWIDMap.getHWID());
	}


	/**
	 * Method to remove transceivers from the basestation.
	 *
	 * @param oBasestationAddress
	 *            used to get the right basedstation
	 * @param oTransceiverAddressHWIDMaps
	 *            used for removing the trx form the bs
	 */

	@Override
	public void unassignTransciever(BasestationAddress oBasestationAddress,
			Set<TransceiverAddressHWIDMap> oTransceiverAddressHWIDMaps) throws BasestationNotReadyException {
		log.info("I12056 : Inside unassignTransciever of BSProxy with BS Address " + oBasestationAddress.getAddress());
		log.info("I12057 : Size of oTransceiverAddressHWIDMaps = " + oTransceiverAddressHWIDMaps.size());
		Iterator<TransceiverAddressHWIDMap> it = oTransceiverAddressHWIDMaps.iterator();
		while (it.hasNext()) {
			TransceiverAddressHWIDMap trxHWIDMap = it.next();
			log.info("I12058 : TransceiverAddress = " + trxHWIDMap.getTransceiverAddress() + " with HWID = "
					+ trxHWIDMap.getHWID());
		}
		// divide TRXes into two sets, those that are TRX30 and those that are not
		Set<TransceiverAddressHWIDMap> TRX30HashSet = getAllTRX30(oTransceiverAddressHWIDMaps);
		// getAllNonTRX30 removes the TRX30 entries from the caller's set in place, so the TRX30
		// set must be built first; afterwards the caller's set and nonTRX30HashSet are the same
		// object. Non-TRX30 entries are removed before the check below, so a mixed set is partly
		// applied before UnsupportedOperationException is thrown.
		Set<TransceiverAddressHWIDMap> nonTRX30HashSet = getAllNonTRX30(oTransceiverAddressHWIDMaps, TRX30HashSet);
		// TRX30HashSet now contains all the TRXes that are TRX30
		// nonTRX30HashSet now contains all the TRXes that are not TRX30
		// Now unassign nonTRX30HashSet
		if (!nonTRX30HashSet.isEmpty())
			unAssignNonTRX30Transciever(oBasestationAddress, nonTRX30HashSet);
		// Unassigning TRX30 transceivers is not supported
		if (!TRX30HashSet.isEmpty())
			throw new UnsupportedOperationException("Not yet implemented support for TRX30");
	}

	/**
	 * Looks the basestation up once, then converts each address and removes it from the IR engine.
	 * A RuntimeException at any step is logged and ends the loop, leaving later entries untouched.
	 */
	private void unAssignNonTRX30Transciever(BasestationAddress oBaseStationAddress,
			Set<TransceiverAddressHWIDMap> oTransceiverAddressHWIDMaps) {
		try {
			Basestation bs = infraService.getBasestation(oBaseStationAddress);
			for (TransceiverAddressHWIDMap element : oTransceiverAddressHWIDMaps) {
				TransceiverAddressHWIDMap realTrxAddress = convertGUITRXaddressToReal(element);
				Transceiver t = bs.getIRTransmissionEngine()
						.removeTransceiver(realTrxAddress.getTransceiverAddress());
				// A null result skips removeTrx, so only transceivers the engine actually returned
				// are deleted from storage.
				if (t != null) {
					infraService.removeTrx(t);
				}
			}

		} catch (RuntimeException e) {
			log.error("E12398 : Exception: " + e.getMessage(), e);
		}
	}

	private Set<TransceiverAddressHWIDMap> getAllNonTRX30(Set<TransceiverAddressHWIDMap> transceiverAddressHWIDMaps,
			Set<TransceiverAddressHWIDMap> hashSet) {
		// removeAll changes the passed set, and that same instance is returned with no copy made.
		transceiverAddressHWIDMaps.removeAll(hashSet);

		return transceiverAddressHWIDMaps;
	}

	private Set<TransceiverAddressHWIDMap> getAllTRX30(Set<TransceiverAddressHWIDMap> transceiverAddressHWIDMaps) {
		Set<TransceiverAddressHWIDMap> set = new HashSet<>();
		for (TransceiverAddressHWIDMap element : transceiverAddressHWIDMaps) {
			TransceiverType trxType = this.transceiversType.getTrxType(element.getHWID());
			// The family name is matched ignoring case, so a family named trx30 also counts as
			// TRX30.
			if (trxType.getFamilyName().equalsIgnoreCase("TRX30")) {
				set.add(element);
			}
		}
		return set;
	}

	/**
	 * Method to boot a specific basestation if it is connected.
	 */
	@Override
	public void bootBasestation(Basestation basestation) {
		try {
			log.info("I12059 : Boot BS Called for " + basestation.getAddress());
			// The state is set to BOOTING before reboot is called, which makes rebootBasestation
			// refuse further requests while it boots. Any exception is logged, its message at warn
			// and its stack trace at debug, and never reaches the caller.
			if (basestation.getTransmissionEngine().isConnected()) {
				basestation.getStateListener().update(BasestationState.BOOTING);
				basestation.getTransmissionEngine().reboot();
			} else {
				log.warn("W90187 : {} the Basestation is not connected.", basestation.getAddress());
			}
		} catch (Exception e) {
			log.warn("W12060 : Exception in bootbasestation " + basestation.getAddress() + e.getMessage());
			log.debug("D12061 : Exception in bootbasestation " + basestation.getAddress(), e);
		}
	}

	/**
	 * Initialize the semaphore.
	 * @throws InitializationException 
	 */
	@Override
	public void initialize() throws InitializationException {

		// Adds one permit per basestation known at this moment; each further call adds that many
		// again.
		available.release(infraService.getAllBasestations().size());

	}

	public static synchronized int getCommandID() {
		// Runs under the class lock. Starting from 0, the first call returns 1; a call from 999
		// raises the counter to 1000, which is reset, so the call returns 1.
		nCommandID++;
		if (nCommandID == MAX_COMMANDID) {
			nCommandID = 1;
		}
		return nCommandID;
	}

	/**
	 * This method allow BS to be rebooted
	 */
	@Override
	public String rebootBasestation(String bsAddress) {
		// Resolves the address string to the basestation entity and delegates to the overload
		// below.
		Basestation basestation = infraService.getBasestation(new BasestationAddress(bsAddress));
		return rebootBasestation(basestation);
	}

	@Override
	public String rebootBasestation(Basestation basestation) {
		log.info("I12080 : {} Received Reboot call for Basestation: ", basestation.getBasestationAddress());
		BasestationState basestationState = basestation.getState();
		// In BOOTING or BOOT the request is refused with a message, and in IRREADY or APPLICATION
		// it is also refused while the engine transmits. Any other state starts bootBasestation,
		// and the reboot text is returned even when bootBasestation only logs that the basestation
		// is not connected.
		if (basestationState == BasestationState.BOOTING || basestationState == BasestationState.BOOT) {
			log.warn("W90150 : {} Basestation is Booting, Try after sometime.", basestation.getBasestationAddress());
			return " Basestation " + basestation.getName() + " : " + basestation.getAddress()
					+ " is Booting, Try after sometime";
		} else if ((basestationState == BasestationState.IRREADY || basestationState == BasestationState.APPLICATION)
				&& basestation.getTransmissionEngine().isTransmitting()) {
			log.warn("W90151 : {} is transmitting, try after sometime.", basestation.getBasestationAddress());
			return " Basestation " + basestation.getName() + " : " + basestation.getAddress()
					+ " is transmitting , try after sometime";
		} else {
			this.bootBasestation(basestation);
			return " Rebooting the Basestation " + basestation.getName() + " : " + basestation.getAddress();
		}

	}

	/**
	 * @see se.tortevio.infrastructure.basestation.BasestationProxy#invokeHeavyInfraCommand(java.lang.String)
	 */
	@Override
	public String invokeHeavyInfraCommand(String bsId) {
		Basestation bs = infraService.getBasestation(new BasestationAddress(bsId));
		// addBSCommand reports whether the chain was accepted, and only then is the state set to
		// APPLICATION; otherwise the busy text is returned and the state is left as it was.
		if (bs.getIRTransmissionEngine().addBSCommand(new BSStatusCommandChain(bs, true))) {
			bs.getStateListener().update(BasestationState.APPLICATION);
			return "Infrastructure Heavy Command started";
		}
		return "Infrastructure is busy with Transmission";
	}

}
