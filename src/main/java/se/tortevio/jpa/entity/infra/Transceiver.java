/*
 * Persists a base-station transceiver as a JPA entity identified by base station name plus stored
 * port and cable bytes, and builds TransceiverInfo snapshots from it. Every state change applied
 * through setState raises or clears an infrastructure server alert and records the prior state,
 * which the hasStateChanged checks read. setThreshold can force the state to FAULTY when a
 * reported threshold drops below a system-parameter minimum, keeping the earlier state in
 * tempState, and restores it once the threshold reaches the OK level. This threshold handling
 * applies only to transceiver articles listed in another system parameter. The type lookup, alert
 * service and parameters are fetched from the application context on each call.
 */
package se.tortevio.jpa.entity.infra;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.basestation.ir.TransceiversType;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Entity
@Table(name = "transceiver")
@NamedQueries( {
		// The address query compares the stored port and cable bytes, so callers must bind the
		// values produced by the DB conversion in setTransceiverAddress, not the zero-based
		// address.
		@NamedQuery( name = Transceiver.QUERY_FIND_ALL_FOR_BS,
			query = "SELECT t FROM Transceiver t WHERE t.bsName = :bsName" ),
		@NamedQuery( name = Transceiver.QUERY_FIND_BY_HWID,
			query = "SELECT t FROM Transceiver t WHERE t.hardwareID = :hwid" ),
		@NamedQuery( name = Transceiver.QUERY_FIND_BY_ADDRESS,
			query = "SELECT t FROM Transceiver t WHERE t.bsName = :bsName AND t.portNum = :portNum AND t.cableIndex = :cableIndex" )
} )

/**
 * Hibernate and jackson entity for Transceiver
 */
@AllArgsConstructor
@NoArgsConstructor
public class Transceiver implements Serializable, Comparator<Transceiver> {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(Transceiver.class);

	public static final String QUERY_FIND_ALL_FOR_BS = "TransceiverQueries.FindAllForBs";
	public static final String QUERY_FIND_BY_HWID = "TransceiverQueries.FindByHwid";
	public static final String QUERY_FIND_BY_ADDRESS = "TransceiverQueries.FindByAddress";

	@Id
	@GeneratedValue( generator = "PricerGenerator" )
	@Column(name = "ID")
	@Getter
	private Long trxID;

	@Column(name = "TRXBSNAMEREF")
	@Getter
	@Setter
	private String bsName;

	// Holds the value from getPortNoForDB; getTransceiverAddress subtracts one when reading it
	// back.
	@Column(name = "TRXPORTNUM")
	private byte portNum;

	@Column(name = "TRXCABLEINDEX")
	private byte cableIndex;

	@Column(name = "TRXHWID")
	@Getter
	@Setter
	private String hardwareID;

	// Stored by ordinal, so reordering the TransceiverState constants changes the meaning of
	// existing rows.
	@Column(name = "TRXSTATUS")
	@Enumerated(EnumType.ORDINAL)
	@NonNull
	@Getter
	private TransceiverState state;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "TRXFAILTIME")
	@Getter
	@Setter
	private Date failTime;

	@Column(name = "TRXSWID")
	@Getter
	@Setter
	private String softwareID;

	@Column(name = "TRXHWSTATUS")
	@Getter
	@Setter
	private String hwStatus;

	@Column(name = "TRXDELAY")
	@Getter
	@Setter
	private int cableDelay;

	@Column(name = "TRXLEDCHAIN")
	@Getter
	@Setter
	private String ledChainStatus;

	@Column(name = "TRXTRSHMULT")
	@Getter
	@Setter
	private int thresholdMultiplier;
	
	@Column(name = "TRXPARTYPE")
	@Getter
	@Setter
	private int parType;

	@Column(name = "TRXTHRESHOLD")
	@Getter
	private int threshold;

	@Column(name = "TRXIQOFFSET")
	@Getter
	@Setter
	private String iqOffset;
	
	@Column(name = "TRXLOCATION")
	private String location;

	// True only while FAULTY was forced by setThreshold; any state applied through setState clears
	// it.
	@Transient
	private boolean faultyDueToThreshhold = false;

	// Not persisted, so it is null for an entity loaded from the database until setState runs.
	@Transient
	private TransceiverState lastState;

	// Holds the state to return to after a threshold fault, or a deferred APPLICATION request from
	// setState.
	@Transient
	private TransceiverState tempState;

	@Transient
	@Getter
	@Setter
	private boolean assigned = false;

	@Transient
	@Getter
	private HashMap<String, String> trxStatisticsParam = new HashMap<String, String>();

	// Used by getInfo as the type label only when the hardware lookup reports "UNKNOWN"; the empty
	// default keeps the lookup's type.
	@Transient
	@Setter
	private String name = "";

	public TransceiverInfo getInfo()
	{
		TransceiversType tt = PricerApplicationContextHolder.getBean(TransceiversType.class);
		TransceiverType trxType = tt.getTrxType(hardwareID);
		
		// For example, an unrecognised hardware ID with name "X" reports type "X"; with an empty
		// name it reports "UNKNOWN".
		String type = trxType.getType().equals("UNKNOWN") && !name.isEmpty() ? name : trxType.getType();
		
		return new TransceiverInfo(getTransceiverAddress(), new BasestationName(bsName), hardwareID, softwareID, state,
				failTime, hwStatus, cableDelay, ledChainStatus, thresholdMultiplier, type, String.valueOf(parType), threshold,
				iqOffset, faultyDueToThreshhold, getLocation());
	}

	/**
	 * Initialize the Transceiver object with default values, except the Hardware ID value and the transceiver address.
	 * 
	 * @param hardwareID
	 * @param transceiverAddress
	 * @param basestationName
	 */
	public Transceiver(String hardwareID, TransceiverAddress transceiverAddress, BasestationName basestationName) {
		// Calls trim, so hardwareID must not be null; the address goes through the byte conversion
		// of setTransceiverAddress.
		this.setHardwareID(hardwareID.trim());
		this.setTransceiverAddress(transceiverAddress);
		// State is assigned directly rather than through setState, so construction raises no
		// alert, and with both fields BOOT neither hasStateChanged check is true.
		this.lastState = TransceiverState.BOOT;
		this.state = TransceiverState.BOOT;
		this.setFailTime(new Date(0));
		this.bsName = basestationName.getName();
		this.faultyDueToThreshhold = false;
	}

	/**
	 * Returns the transceiver address, converted from the one-based values stored in the database.
	 */
	public TransceiverAddress getTransceiverAddress() {
		// For example, stored port 1 and cable index 1 give address (0, 0).
		return new TransceiverAddress(portNum - 1, cableIndex - 1);
	}

	/**
	 * Returns the transceiver address as address data.
	 */
	public byte getAddress() {
		return getTransceiverAddress().getTRXAddressData();
	}

	public void setTransceiverAddress(TransceiverAddress transceiverAddress) {
		// The casts keep only the low byte, so DB values above 127 would not round-trip.
		this.portNum = (byte) transceiverAddress.getPortNoForDB();
		this.cableIndex = (byte) transceiverAddress.getCableIndexForDB();
	}

	public void setState(TransceiverState newState) {
		ServerAlertServiceInternal serverAlert = PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class);
		// The alert is keyed by base station and DB address; it is added for every state other
		// than APPLICATION, including BOOT, and removed on APPLICATION, before the deferral check
		// below.
		ServerAlert alert = new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, true, "alert.message.fail.trx", bsName, getTransceiverAddress().getTrxAddressDB());
		TransceiverState currentState = getState();
		if(newState != TransceiverState.APPLICATION) {
			serverAlert.addOnlyAlert(alert);
		} else {
			serverAlert.removeAlert(alert);
		}

		// A threshold-eligible FAULTY transceiver asked to go to APPLICATION while its threshold
		// is still below the OK level stays FAULTY; the request is only remembered in tempState.
		if (isValidForThreshold() && currentState == TransceiverState.FAULTY && newState == TransceiverState.APPLICATION
				&& getThreshold() < getTrxThresholdOk()) {
			tempState = newState;
		} else {
			// lastState is updated only here, so hasStateChangedToFaulty compares against the
			// state before the last applied setState.
			lastState = currentState;
			this.state = newState;
			faultyDueToThreshhold = false;
		}
	}

	public void setThreshold(int threshold) {
		// Example with minimum 10 and OK 20: a reading of 5 forces FAULTY; 15 leaves it FAULTY; 25
		// restores tempState through setState.
		if (isValidForThreshold() && threshold < getTrxThresholdMin()) {
			// Sets the field directly rather than through setState, so no alert is raised and
			// lastState is not updated; the state before the fault is kept in tempState.
			if (!faultyDueToThreshhold) {
				// Saved only on the first low reading so repeated low readings do not overwrite
				// the remembered state with FAULTY.
				tempState = this.state;
			}
			this.state = TransceiverState.FAULTY;
			faultyDueToThreshhold = true;
			log.info("I90083 : Transceiver : " + getAddress() + " of basestation " + getBsName()
					+ " is set to fault due to low threshold value " + threshold);
		}

		// Assigned before the recovery check so setState's own threshold comparison sees the new
		// value and does not defer an APPLICATION restore.
		this.threshold = threshold;

		if (isValidForThreshold() && getState() == TransceiverState.FAULTY && faultyDueToThreshhold
				&& threshold >= getTrxThresholdOk()) {
			// Going through setState raises or clears the alert, sets lastState to FAULTY and
			// clears the threshold flag.
			this.setState(tempState);
		}
	}

	public String getTRXIdForDB() {
		return this.getTransceiverAddress().getTrxAddressDB();
	}

	public void setTRXParamaKeyValue(String key, String value) {
		trxStatisticsParam.put(key, value);
	}

	private boolean isValidForThreshold() {
		TransceiversType tt = PricerApplicationContextHolder.getBean(TransceiversType.class);
		TransceiverType trxType = tt.getTrxType(hardwareID);
		String transceiverType = trxType.getArticle();
		// A type with no article is never eligible; otherwise the article must match a listed
		// entry exactly.
		return transceiverType != null ? getValidTrxsForThreshold().contains(transceiverType) : false;
	}
	
	public String getTransceverType() {
		TransceiversType tt = PricerApplicationContextHolder.getBean(TransceiversType.class);
		TransceiverType trxType = tt.getTrxType(hardwareID);
		return trxType.getFamilyName();
	}

	private List<String> getValidTrxsForThreshold() {
		List<String> validTrxsForThreshold = new ArrayList<String>();
		// The parameter is a comma-separated list re-read on every call; entries are trimmed and
		// an empty value yields an empty list.
		String validTrxs = getSystemParameter().getString(SystemParameters.VALID_TRX_TYPES_FOR_THRESHOLD);
		StringTokenizer tokenizer = new StringTokenizer(validTrxs, ",");
		while (tokenizer.hasMoreTokens()) {
			validTrxsForThreshold.add(tokenizer.nextToken().trim());
		}
		return validTrxsForThreshold;
	}

	private SystemParameterInternal getSystemParameter() {
		return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
	}

	private int getTrxThresholdOk() {
		return getSystemParameter().getInt(SystemParameters.TRX_THRESHOLD_OK);
	}

	private int getTrxThresholdMin() {
		return getSystemParameter().getInt(SystemParameters.TRX_THRESHOLD_MIN);
	}
	
	// A missing or unparsable JSON column yields a default location (null, 0, 0) instead of an
	// exception.
	public TransceiverLocation getLocation() {
		try {
			if(location == null) {
				return new TransceiverLocation(null, 0, 0);
			}
			
			return new ObjectMapper().readValue(location, TransceiverLocation.class);
		} catch(IOException e) {
			return new TransceiverLocation(null, 0, 0);
		}
	}
	
	public void setLocation(TransceiverLocation location) {
		try {
			if(location == null) {
				this.location = null;
			} else {
				// The location is stored as its Jackson JSON form; a serialization failure stores
				// null, which getLocation reads back as the default.
				this.location = new ObjectMapper().writeValueAsString(location);
			}
		} catch(IOException | NullPointerException e) {
			this.location = null;
		}
	}

	@Override
	public String toString() {
		return "Transceiver " + getTransceiverAddress().getTrxAddressDB() + " State: " + getState() + " for BS: " + getBsName();
	}

	public boolean hasStateChangedToBootFromApplication() {
		return lastState == TransceiverState.APPLICATION && getState() == TransceiverState.BOOT;
	}

	public boolean hasStateChangedToFaulty() {
		// With lastState still null, as after loading from the database, this is true whenever the
		// state is FAULTY.
		return lastState != TransceiverState.FAULTY && getState() == TransceiverState.FAULTY;
	}

	void resetTrxStatisticsParam() {
		trxStatisticsParam.clear();
	}

	@Override
	public int compare(Transceiver trx1, Transceiver trx2) {
		// Only the two arguments' addresses are compared; base station names and this instance's
		// fields play no part.
		return getTransceiverAddress().compare(trx1.getTransceiverAddress(), trx2.getTransceiverAddress());
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so ID and state are ignored and two rows for one
		// base station address are equal.
		int hash = 5;
		hash = 97 * hash + Objects.hashCode(this.bsName);
		hash = 97 * hash + this.portNum;
		hash = 97 * hash + this.cableIndex;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Transceiver other = (Transceiver) obj;
		if (!Objects.equals(this.bsName, other.bsName)) {
			return false;
		}
		if (this.portNum != other.portNum) {
			return false;
		}
		if (this.cableIndex != other.cableIndex) {
			return false;
		}
		return true;
	}

}
