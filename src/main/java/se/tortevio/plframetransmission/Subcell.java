package se.tortevio.plframetransmission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.annotations.Obfuscation;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoSubcell;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Identity is subcellId alone: equals, hashCode and compareTo use only it. It holds at most one
 * transmission conduit per protocol.
 */
@Obfuscation
public final class Subcell implements Comparable<Subcell>, Serializable {

	/** Logger. */
	private static final Logger log = LogManager.getLogger(Subcell.class);
	
	private Set<TransceiverAddress> trxAddresses;
	private final Map<ProtocolSpecification, TransmissionConduit> transmissionConduits = new HashMap<>();
	private long lastCalibrationTime = 0;
	/**
	 * Copies of trxAddresses built through createInstanceFromDB. The constructor, update and
	 * setTRXAddresses rebuild them whenever trxAddresses is replaced.
	 */
	private Set<TransceiverAddress> trxAddressesForTransmission;
	
	private final String subcellId;
	private String subcellAlias; 
	protected boolean backOffice;
	protected Basestation basestation;
	protected SubcellState state;	
	protected final long subcellCreationTime;
	protected long totalTransmissionTime;

	/**
	 * Per-protocol start time, removed once a duration is recorded so the same start is never
	 * counted twice.
	 */
	protected Map<ProtocolSpecification, Long> transmissionStartTimes = new HashMap<>();
	
	/**
	 * Create a new Subcell instance.
	 * 
	 * @param subcellId
	 * @param basestation
	 * @param trxAddresses
	 * @param backOffice
	 * @param state
	 * @param subcellCreationTime
	 * @param totalTransmissionTime
	 * @param lastCalibrationTime
	 * @param subcellAlias
	 */
	public Subcell(final String subcellId, final Basestation basestation, final Set<TransceiverAddress> trxAddresses,
			final boolean backOffice, final SubcellState state, final long subcellCreationTime,
			final long totalTransmissionTime, final long lastCalibrationTime, final String subcellAlias) {
		this.subcellId = subcellId;
		this.basestation = basestation;
		this.trxAddresses = trxAddresses;
		this.backOffice = backOffice;
		this.state = state;
		this.subcellCreationTime = subcellCreationTime;
		this.totalTransmissionTime = totalTransmissionTime;
		this.lastCalibrationTime = lastCalibrationTime;
		this.subcellAlias = subcellAlias;
		// Needs trxAddresses set first. A null set throws in the copy loop.
		this.trxAddressesForTransmission = getTRXAddressesForTransmissionFromDB(trxAddresses);
			
	}
	
	/**
	 * Creates a copy of each TRX address via TransceiverAddress.createInstanceFromDB.
	 * 
	 * @param addresses the TransceiverAddresses for this subcell
	 * @return a copied set of the addresses
	 */
	private static Set<TransceiverAddress> getTRXAddressesForTransmissionFromDB(final Set<TransceiverAddress> addresses) {
		final Set<TransceiverAddress> addressesForTrans = new HashSet<>();
		for (TransceiverAddress address : addresses) {
			addressesForTrans.add(TransceiverAddress.createInstanceFromDB(address.getPortNo(), address.getCableIndex()));
		}
		return addressesForTrans;
	}
	
	/**
	 * Method returns number of Transmission Requests in queue.
	 * 
	 * @return long
	 */
	public long getQueueSize() {
		// Sum over all conduits, 0 when none have been added.
		return transmissionConduits.values().stream()
				.map(TransmissionConduit::getQueueSize)
				.reduce(0L, Long::sum);
	}

	/**
	 * Method for adding Transmission Conduit with protocol.
	 * Each conduit corresponds to a single thread which handles transmission of requests.
	 * @param protocol ProtocolSpecification to add the Transmissionconduit for.
	 */
	public void addConduit(final ProtocolSpecification protocol) {
		// Replaces any conduit already registered for the same protocol.
		transmissionConduits.put(protocol, new TransmissionConduit(protocol, this));
				
		log.debug("D26123 : Transmission Conduit : " + protocol.name() + " added in Subcell : " + getSubcellId());
	}

	/**
	 * Method to get the conduit corresponding for a PLFTRequest 
	 * @param plftRequest
	 * 
	 */
	public TransmissionConduit getConduitFor(PLFTRequest plftRequest) throws TransmissionRequestAddException {
		// Looked up by the request's active protocol. If no conduit exists for it, this throws
		// instead of returning null.
		TransmissionConduit transmissionConduit = transmissionConduits.get(plftRequest.getActiveProtocol());
		
		if (transmissionConduit == null) {
			log.error("E26117 : Transmission Conduit Does not Exist PLFTRequest PLBarcode : " + plftRequest.getBarcode() + " RequestId : "+ plftRequest.getId());
			throw new TransmissionRequestAddException("Transmission Conduit Does not Exist PLFTRequest PLBarcode : " + plftRequest.getBarcode() + " RequestId : "+ plftRequest.getId());
		}
		return transmissionConduit;
	}
	
	/**
	 * Determines if calibration is needed.
	 * 
	 * @param transmittingConduit The activated transmitting conduit that needs calibration
	 * @return boolean true if calibration is required
	 */
	public boolean isCalibrationRequired(final TransmissionConduit transmittingConduit) {
		
		// Each exclusion below skips calibration whatever the elapsed time. Only when none applies
		// does the interval decide.
		if(containsOnlyTRX50()) {
			log.debug("L44343 : Never calibrate a subcell with only TRX50s.");
			return false;
		}
		
		if (transmittingConduit.conduitContainsOnly(TransmissionPriority.getAllBroadcastPriorities())) {
			log.debug("L44344 : Conduit only contains broadcast requests, not calibrating.");
			return false;
		}
		
		SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class); 
		
		if (	systemParameter.getBoolean(SystemParameters.CALIBRATION_ON_LINK_UNLINK) == false // If calibration on link/unlink is not required
				&& transmittingConduit.conduitContainsOnly(TransmissionPriority.getAllOptionalCalibrationPriorities())) { // And the conduit only contains calibration-free transmissions
			// Return false
			log.debug("L44345 : Conduit contains only optional calibration priority transmissions, not calibrating.");
			return false;
		}
		if (	systemParameter.getBoolean(SystemParameters.CALIBRATION_ON_REAL_TIME) == false 
				&& transmittingConduit.conduitContainsOnly(TransmissionPriority.getAllRealTimePriorities())) {
			// Return false
			log.debug("L44374 : Conduit contains only real time calibration priority transmissions, not calibrating.");
			return false;
		}
		
		// The interval parameter is in minutes, so 30 gives 1,800,000 ms. With lastCalibrationTime
		// at 0 the difference is the full current epoch time, so calibration is due.
		return ((System.currentTimeMillis() - lastCalibrationTime )
				>= (systemParameter.getInt(SystemParameters.IR_CALIBRATION_INTERVAL) * 60 * 1000));
	}
	
	private boolean containsOnlyTRX50() {
		
		// Maps each basestation transceiver address to its type. Collectors.toMap throws
		// IllegalStateException on a duplicate address.
		Map<TransceiverAddress, String> transceivers = basestation.getTransmissionEngine()
				.getTransceivers()
				.stream()
				.collect(Collectors.toMap(Transceiver::getTransceiverAddress, Transceiver::getTransceverType));
		
		for(TransceiverAddress adr : trxAddressesForTransmission) {
			// An address with no matching transceiver gives null and counts as not TRX50. An empty
			// address set returns true.
			if(!"TRX50".equalsIgnoreCase(transceivers.get(adr))){
				return false;
			}
		}
		
		return true;
		
	}

	/**
	 * Method to prepare TRXAddress list for Full config to be sent to Subcell
	 * 
	 */
	public byte[] getTRXAddressList(){
		// 4 bytes (32 ports) for each of cable indexes 0 to 3. All bits start at 1, and the bit of
		// each port in use is cleared.
		byte[] abyTRXAddressList = new byte [16]; // 4 bytes per cable index
		//Initialize all bits with 'f'
		for(int i = 0; i < abyTRXAddressList.length; i ++) {
			abyTRXAddressList[i] = -1;
		}
		int nPortNo;
		int nCableIndex;
		for (TransceiverAddress transceiverAddress : getTrxAddressesForTransmission()) {
			try {
				nPortNo = transceiverAddress.getPortNo();
				nCableIndex = transceiverAddress.getCableIndex();
				//Remove Set bit for this particular port
				abyTRXAddressList[(nPortNo / 8) + 4*nCableIndex] &= ~(1 << (nPortNo % 8));
			}
			catch (Exception e) {
				log.debug("D26288 : Exception in getTRXAddressList method of Subcell ", e);
			}
		}
		return abyTRXAddressList;
	}

	/**
	 * Setter for the TRXAddresses.
	 * 
	 * @param addresses
	 */
	protected void setTRXAddresses(final Set<TransceiverAddress> addresses) {
		this.trxAddresses = addresses;
		trxAddressesForTransmission = getTRXAddressesForTransmissionFromDB(this.trxAddresses);
	}

	/**
	 * Update the information of the Subcell.
	 * 
	 * @param trxAddresses
	 * @param backOffice
	 * @param subcellState
	 * @param subcellAlias
	 */
	public void update(final Set<TransceiverAddress> trxAddresses, final boolean backOffice,
			final SubcellState subcellState, final String subcellAlias) {
		this.backOffice = backOffice;
		this.state = subcellState;
		this.subcellAlias = subcellAlias;
		this.trxAddresses = trxAddresses;
		trxAddressesForTransmission =  getTRXAddressesForTransmissionFromDB(this.trxAddresses);
	}

	/**
	 * Updates the last calibration tim for a subcell.
	 */
	public void updateLastCalibrationTime() {
		// Kept in memory and also persisted through PLFTDBManager.
		lastCalibrationTime = System.currentTimeMillis();
		
		PLFTDBManager.getSingleton().updateLastCalibrationTime(getSubcellId(), lastCalibrationTime);
	}

	public void setCalibrationRequired() {
		// Zero makes the interval test in isCalibrationRequired pass on the next check. The
		// earlier exclusions still apply.
		this.lastCalibrationTime = 0;
	}

	/**
	 * Times out all requests in all conduits of this subcell.
	 */
	public void ageAllRequests() {
		transmissionConduits.values().forEach(TransmissionConduit::timeOutAllRequests);
	}
	
	/**
	 * Check if the Subcells queues are empty.
	 * 
	 * @return boolean
	 */
	public boolean isSubcellTransmissionQueueEmpty() {
		for (TransmissionConduit tc : getTransmissionConduits().values()) {
			if (tc.hasRequestsInQueues()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Method forcing NACK for all requests of the given types.
	 */
	public void forceNackFor(final Set<PLRequestType> requestTypes) {
		log.debug("L44465 : Forcing NACK for all types: {} in subcell: {}", requestTypes, getSubcellId());
		transmissionConduits.values().forEach(tc -> tc.forceNackFor(true, requestTypes));
	}
	
	public void forceNack() {
		log.debug("L44464 : Forcing NACK for all requests in subcell: {}", getSubcellId());
		transmissionConduits.values().forEach(TransmissionConduit::forceNack);
	}
	
	/**
	 * Method returning true if all prequisites for transmission are fulfilled.<br/>
	 * <li>ir module is Ready</li>
	 * <li>basestation supported by License</li>
	 * @return true or false
	 */
	public boolean transmissionAllowed() {
		// Requires both the IR-ready state and license support.
		return (getBasestation().getState() == BasestationState.IRREADY) && (getBasestation().isSupportedByLicense());
	}

	/**
	 * Generates diagnostics info for this Subcell.
	 */
	public DiagnosticsInfoSubcell generateDiagnosticsInfo() {
		try {
			final DiagnosticsInfoSubcell result = new DiagnosticsInfoSubcell(this.getSubcellId(), this.isBackOffice());
			transmissionConduits.values().forEach(tc -> result.addConduit(tc.generateDiagnosticsInfo()));
			return result;
		} catch (final RuntimeException ex) {
			return new DiagnosticsInfoSubcell(ExceptionUtils.getFullStackTrace(ex));
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final Subcell o) {
		return getSubcellId().compareTo(o.getSubcellId());
	}
	
	public final String getBsAddress() {
		return this.basestation.getAddress();
	}
	
	/**
	 * Updates the total transmission time for this subcell.
	 */
	public final void updateTotalTransmissionTime(final ProtocolSpecification protocol) {
		Long transmissionStartTime = transmissionStartTimes.get(protocol);
		// No start time for this protocol means nothing to record, for example after an aborted
		// calibration.
		if (transmissionStartTime == null) {
			log.debug("D26352 : Transmission start time not set. Transmission time not updated. This is not an error but might occur if eg a calibration is aborted.");
			return;
		}
		
		final long transmissionTime = System.currentTimeMillis() - transmissionStartTime;
		// Removed before the sanity check, so an oversized duration is dropped for good and not
		// measured again.
		transmissionStartTimes.remove(protocol);
		log.trace("L26153 : Subcell: {} transmission duration of: {}ms recorded", subcellId, transmissionTime);
		
		// Sanity check - any transmission time over 48 hours is not likely
		if (transmissionTime > 2L * 24L * 60L * 60L * 1000L) {
			log.warn("L26350 : Transmission time seems large: {}. Transmission start time: {}", transmissionTime, transmissionStartTime);
			return;
		}
		
		// Only the accumulated total is persisted. The counter service gets just this
		// transmission's duration.
		totalTransmissionTime += transmissionTime;
		log.debug("D26351 : Subcell: {} Updated total transmission time: {}ms", subcellId, transmissionTime);
		PLFTDBManager.getSingleton().updateTotalTransmission(subcellId, totalTransmissionTime);
		
		//Queue an update of the transmission time counters.
		PricerApplicationContextHolder.getBean(TransmissionTimeCounterService.class)
			.queueTransmissionTimeUpdate(basestation, protocol, trxAddressesForTransmission, transmissionTime);
	}

	public void setTransmissionStartTime(final ProtocolSpecification protocol, final long transmissionStartTime) {
		this.transmissionStartTimes.put(protocol, transmissionStartTime);
	}
	
	@Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Subcell)) return false;
        final Subcell other = (Subcell) o;
        final Object this$subcellId = this.getSubcellId();
        final Object other$subcellId = other.getSubcellId();
        // Unlike compareTo, which throws on a null id, this treats two null ids as equal.
        if (this$subcellId == null ? other$subcellId != null : !this$subcellId.equals(other$subcellId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $subcellId = this.getSubcellId();
        // Equals 59 plus the id's hash, or 102 (59 + 43) when the id is null.
        result = result * PRIME + ($subcellId == null ? 43 : $subcellId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Subcell(subcellId=" + this.getSubcellId() + ")";
    }

	public Set<TransceiverAddress> getTrxAddresses() {
		return this.trxAddresses;
	}

	public Map<ProtocolSpecification, TransmissionConduit> getTransmissionConduits() {
		// Returns the live map, so callers' changes affect this subcell.
		return this.transmissionConduits;
	}

	public Set<TransceiverAddress> getTrxAddressesForTransmission() {
		return this.trxAddressesForTransmission;
	}

	public String getSubcellId() {
		return this.subcellId;
	}

	public void setSubcellAlias(String subcellAlias) {
		this.subcellAlias = subcellAlias;
	}

	public String getSubcellAlias() {
		return this.subcellAlias;
	}

	public boolean isBackOffice() {
		return this.backOffice;
	}

	public Basestation getBasestation() {
		return this.basestation;
	}

	public void setState(SubcellState subcellState) {
		this.state = subcellState;
	}

	public SubcellState getState() {
		return this.state;
	}

	public long getSubcellCreationTime() {
		return this.subcellCreationTime;
	}

	public long getTotalTransmissionTime() {
		return this.totalTransmissionTime;
	}


}
