/*
 * Holds one choice of what to read, stored as a single id byte at packet index 4. The provider
 * constructor reads that byte through DataToRead.create, and fill writes it back through getId.
 */
package se.tortevio.framecodec.dmdata.lddatapi;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

/**
 * Packet info datablock for data to read from PLMs from a DMSpecialization
 *
 */
public class PIDataDataRead implements PIData{

	private final DataToRead dtr;
	
	/**
	 * Each constant pairs the id written to the packet with its response size. For example,
	 * TEMPERATURE has id 4 and response size 0x08.
	 */
	public static enum DataToRead { 
		FIRMWARE_VERSION((byte) 0, (byte) 0x10),
		SYSTEM_ERROR((byte) 1, (byte) 0x08),
		DISPLAY_UPDATE_COUNT((byte) 2, (byte) 0x10),
		HW_VERSION((byte) 3, (byte) 0x08),
		TEMPERATURE((byte) 4, (byte) 0x08),
		PLTYPE((byte) 5, (byte) 0x10);
				
		private final byte id;
		private final byte responseSize;
		
		private DataToRead(byte id, byte responseSize){
			this.id = id;
			this.responseSize = responseSize;
		}
		
		public byte getId(){
			return this.id;
		}
		
		public byte getResponseSize(){
			return this.responseSize;
		}
		
		/**
		 * Only ids 0 to 5 map to a constant. Any other byte, such as 6, throws
		 * IllegalArgumentException.
		 */
		public static DataToRead create(byte id){
			switch (id) {
				case 0: return FIRMWARE_VERSION;
				case 1: return SYSTEM_ERROR;
				case 2: return DISPLAY_UPDATE_COUNT;
				case 3: return HW_VERSION;
				case 4: return TEMPERATURE;
				case 5: return PLTYPE;
					
				default: throw new IllegalArgumentException("Unknown DataToRead type");
			}
		}
	}
	
	public PIDataDataRead(IRBytesProvider provider){
		byte[] bytes = provider.getIRData(null);
		// The packet array must hold at least five bytes. An unknown id here fails through create.
		this.dtr = DataToRead.create(bytes[4]);
	}
	
	/**
	 * Creates a packet info block for reading data from PLMs
	 * @param dtr specifies what data to read from the PLMs
	 */
	public PIDataDataRead(DataToRead dtr){
		this.dtr = dtr;
	}
	
	@Override
	public byte[] fill(byte[] irData) {
		// Only index 4 is set. The caller's array is changed in place and then returned.
		irData[4] = this.dtr.getId();
		return irData;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses dtr alone, so objects that are equal by equals also share a hash.
		result = prime * result + ((dtr == null) ? 0 : dtr.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PIDataDataRead other = (PIDataDataRead) obj;
		if (dtr == null) {
			if (other.dtr != null)
				return false;
		} else if (!dtr.equals(other.dtr))
			return false;
		return true;
	}

	@Override
	public DMIRSourceLDDataPI.PIType getPIType() {
		return DMIRSourceLDDataPI.PIType.DATA_READ;
	}
	
}
