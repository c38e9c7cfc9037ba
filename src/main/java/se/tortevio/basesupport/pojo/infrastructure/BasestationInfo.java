/*
 * Serializable bean describing one base station: identity, address, hardware and software ids,
 * connection state, fail time, a heavy-infrastructure timestamp, licence flags and type details.
 * The no-arg constructor fills safe defaults, while the annotated full constructor sets all
 * thirteen fields at once. Some fields (infraType, numOfPorts, supportedByLicense) have getters
 * but no setters, so the full constructor is the only way to give them values.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;

/** Basestation information POJO. */
public class BasestationInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Placeholder stored in hwId and swId by the no-arg constructor until real ids are set.
	 */
	public static final String UNAVAILABLE = "Unavailable";
	
	private BasestationName name;
	private BasestationAddress address;
	private String hwId;
	private String swId;
	private BasestationState state;
	private Date failTime;
	/**
	 * Boxed so it can be absent; the getter reports a missing value as 0 instead of null.
	 */
	private Long infraHeavyTimeStamp;
	
	private boolean isLicenseEnabled;
	private String typeDescription;
	
	/**
	 * Defaults: empty name, both ids UNAVAILABLE, state NOT_CONNECTED and failTime at epoch 0;
	 * address, typeDescription, infraType, alias and the timestamp stay null, numOfPorts is 0 and
	 * both booleans are false.
	 */
	public BasestationInfo(){
		name = new BasestationName("");
		hwId = UNAVAILABLE;
		swId = UNAVAILABLE;
		state = BasestationState.NOT_CONNECTED;
		failTime = new Date(0);
	}
	
	/**
	 * Converts null to 0 before unboxing, so callers never hit a NullPointerException from an
	 * unset timestamp.
	 */
	public long getInfraHeavyTimeStamp() {
		return infraHeavyTimeStamp == null ? 0 : infraHeavyTimeStamp;
	}
	
	public void setInfraHeavyTimeStamp(long timeStamp) {
		this.infraHeavyTimeStamp = timeStamp;
	}
	
	/**
	 * The names list the constructor parameters in order for tools that read this annotation;
	 * adding, removing or reordering a parameter requires the same change here.
	 */
	@ConstructorProperties({ "name", "address", "hwId", "swId", "state", "failTime",
		"infraHeavyTimeStamp","isLicenseEnabled", "typeDescription","infraType","alias", "numOfPorts", 
		"supportedByLicense" })
	public BasestationInfo(BasestationName name, BasestationAddress address,
			String hwId, String swId, BasestationState state, Date failTime,
			Long infraHeavyTimeStamp,boolean isLicenseEnabled, String typeDescription,String infraType, 
			String alias, int numOfPorts, boolean supportedByLicense) {
		super();
		this.name = name;
		this.address = address;
		this.hwId = hwId;
		this.swId = swId;
		this.state = state;
		this.failTime = failTime;
		this.infraHeavyTimeStamp = infraHeavyTimeStamp;
		this.isLicenseEnabled=isLicenseEnabled;
		this.typeDescription=typeDescription;
		this.infraType=infraType;
		this.alias=alias;
		this.numOfPorts=numOfPorts;
		this.supportedByLicense=supportedByLicense;
	}

	public BasestationName getName() {
		return name;
	}

	public void setName(BasestationName name) {
		this.name = name;
	}

	public BasestationAddress getAddress() {
		return address;
	}

	public void setAddress(BasestationAddress address) {
		this.address = address;
	}

	public String getHwId() {
		return hwId;
	}

	public void setHwId(String hwId) {
		this.hwId = hwId;
	}

	public String getSwId() {
		return swId;
	}

	public void setSwId(String swId) {
		this.swId = swId;
	}

	public BasestationState getState() {
		return state;
	}

	public void setState(BasestationState state) {
		this.state = state;
	}

	public Date getFailTime() {
		return failTime;
	}

	public void setFailTime(Date failTime) {
		this.failTime = failTime;
	}

	public boolean isLicenseEnabled() {
		return isLicenseEnabled;
	}

	public void setLicenseEnabled(boolean isLicenseEnabled) {
		this.isLicenseEnabled = isLicenseEnabled;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public void setTypeDescription(String typeDescription) {
		this.typeDescription = typeDescription;
	}

	/**
	 * Declared mid-class but ordinary instance fields; infraType, numOfPorts and
	 * supportedByLicense have no setters, so only the full constructor assigns them.
	 */
	private String infraType;
	private String alias;
	private int numOfPorts;
	private boolean supportedByLicense;
	
	public String getInfraType() {
		return infraType;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getNumOfPorts() {
		return numOfPorts;
	}
	
	public boolean isSupportedByLicense() {
		return supportedByLicense;
	}

	
	
}
