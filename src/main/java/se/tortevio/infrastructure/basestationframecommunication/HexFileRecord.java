package se.tortevio.infrastructure.basestationframecommunication;

/**
 * A record consists of the address and memory data.
 */
public class HexFileRecord {
	
	/** The address for one record. */
	private byte[] anAddress				;
	
	/** The MemoryData for one record. */
	private byte[] abyMemdata				;					
	
	/** The MemoryType for one record. */
	private byte byMemtype				;					
	
	/**
	 * Leaves the arrays null and the type zero.
	 */
	public HexFileRecord() {}
	
	/**
	 * Stores the given arrays by reference; later changes to them show through the getters.
	 */
	public HexFileRecord(byte[] anAddress, byte[] abyMemdata, byte byMemtype) {
		this.anAddress = anAddress;
		this.abyMemdata = abyMemdata;
		this.byMemtype = byMemtype;
	}
	
	/** Accessors */
	public byte[] getAddress() {		return anAddress;	}
	public byte[] getMemData() {		return abyMemdata;	}
	public byte getMemType() {		return byMemtype;	}
}
