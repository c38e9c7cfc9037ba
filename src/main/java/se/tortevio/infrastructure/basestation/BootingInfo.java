/*
 * Holds boot details for a basestation's TRXD and TRXC parts: low and high two-byte addresses,
 * memory type and data bytes, and application image locations. Each value can be read and replaced
 * on its own. The arrays are stored and returned as the same references, so a caller that changes
 * one changes the held value.
 */
package se.tortevio.infrastructure.basestation;

/**
 * This class is used for holding the booting details information of a
 * basestation
 *
 */
public class BootingInfo {
	/**
	 * Each address starts as two zero bytes until a setter replaces it.
	 */
	private byte[] lowTRXDAddress = { 0, 0 };
	private byte[] highTRXDAddress = { 0, 0 };
	private byte[] highTRXCAddress = { 0, 0 };
	private byte[] lowTRXCAddress = { 0, 0 };
	private byte trxdMemType = 0;
	private byte trxcMemType = 0;
	private byte trxcMemData = 0;
	private byte trxdMemData = 0;
	/**
	 * Image locations start as empty strings, so their getters return non-null until a setter
	 * passes null.
	 */
	private String trxdApplicationImageLocation = "";
	private String trxcApplicationImageLocation = "";

	public BootingInfo() {
	}
	
	public byte[] getLowTRXDAddress() {
		return lowTRXDAddress;
	}
	
	/**
	 * Takes the array as given, without a copy or a length check, so an array of any length is
	 * accepted.
	 */
	public void setLowTRXDAddress(byte[] lowTRXDAddress) {
		this.lowTRXDAddress = lowTRXDAddress;
	}
	
	public byte[] getHighTRXDAddress() {
		return highTRXDAddress;
	}
	
	public void setHighTRXDAddress(byte[] highTRXDAddress) {
		this.highTRXDAddress = highTRXDAddress;
	}
	
	public byte[] getHighTRXCAddress() {
		return highTRXCAddress;
	}
	
	public void setHighTRXCAddress(byte[] highTRXCAddress) {
		this.highTRXCAddress = highTRXCAddress;
	}
	
	public byte[] getLowTRXCAddress() {
		return lowTRXCAddress;
	}
	
	public void setLowTRXCAddress(byte[] lowTRXCAddress) {
		this.lowTRXCAddress = lowTRXCAddress;
	}
	
	public byte getTRXDMemType() {
		return trxdMemType;
	}
	
	public void setTRXDMemType(byte trxdMemType) {
		this.trxdMemType = trxdMemType;
	}
	
	public byte getTRXCMemType() {
		return trxcMemType;
	}
	
	public void setTRXCMemType(byte trxcMemType) {
		this.trxcMemType = trxcMemType;
	}
	
	public byte getTRXCMemData() {
		return trxcMemData;
	}
	
	public void setTRXCMemData(byte trxcMemData) {
		this.trxcMemData = trxcMemData;
	}
	
	public byte getTRXDMemData() {
		return trxdMemData;
	}
	
	public void setTRXDMemData(byte trxdMemData) {
		this.trxdMemData = trxdMemData;
	}
	
	public String getTRXDApplicationImageLocation() {
		return trxdApplicationImageLocation;
	}
	
	public void setTRXDApplicationImageLocation(String trxdApplicationImageLocation) {
		this.trxdApplicationImageLocation = trxdApplicationImageLocation;
	}
	
	public String getTRXCApplicationImageLocation() {
		return trxcApplicationImageLocation;
	}
	
	public void setTRXCApplicationImageLocation(String trxcApplicationImageLocation) {
		this.trxcApplicationImageLocation = trxcApplicationImageLocation;
	}	
	
}
