package se.tortevio.framecodec.dmdata.lddatapi;

import java.util.Arrays;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

/**
 * Packet info data block for sending firmware images to the DMSpecialization
 *
 */
public class PIDataFirmware implements PIData{

	private final short dataSize;
	private final short plType;
	private final byte hwVersion;
	private final boolean broadcast;
	
	/**
	 * Rebuilds the block from received data: size from bytes 1 and 2, PL type from bytes 4 and 5,
	 * hw version from byte 6. The broadcast flag is not in the bytes, so it is always false here.
	 */
	public PIDataFirmware(IRBytesProvider provider){
		byte[] bytes = provider.getIRData(null);
		this.dataSize = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 1, 3), true);
		this.plType = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 4, 6), true);
		this.hwVersion = bytes[6];
		this.broadcast = false;
	}
	
	/**
	 * Creates a packet info block for sending firmware images to the DMSpecializations
	 * @param dataSize size of the transfer
	 * @param plType PL type
	 * @param hwVersion hw version
	 */
	public PIDataFirmware(short dataSize, short plType, byte hwVersion){
		this.dataSize = dataSize;
		this.plType = plType;
		this.hwVersion = hwVersion;
		this.broadcast = true;
	}
	
	/**
	 * Creates a packet info block for sending firmware updates to a single DM only
	 * @param dataSize size of the transfer
	 */
	public PIDataFirmware(short dataSize){
		// PL type and hw version are zero here, so fill writes zeros into bytes 4 to 6.
		this.dataSize = dataSize;
		this.plType = 0;
		this.hwVersion = 0;
		this.broadcast = false;
	}
	
	/**
	 * The broadcast flag is not written, so it does not survive a fill and reparse.
	 */
	@Override
	public byte[] fill(byte[] irData) {
		byte[] bytes = Utils.convertShortToByteArray(this.dataSize, true);
		irData[1] = bytes[0];
		irData[2] = bytes[1];
		bytes = Utils.convertShortToByteArray(this.plType, true);
		irData[4] = bytes[0];
		irData[5] = bytes[1];
		irData[6] = this.hwVersion;
		
		return irData;
	}

	@Override
	public DMIRSourceLDDataPI.PIType getPIType() {
		return DMIRSourceLDDataPI.PIType.FIRMWARE;
	}

	/**
	 * Determines if all DMSpecializations or only one DMSpecialization should be upgraded
	 * @return true if all DMSpecializations should be upgraded
	 */
	public boolean isBroadcast(){
		return this.broadcast;
	}

	/**
	 * Broadcast is left out here and in equals, so two blocks that differ only in that flag
	 * compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dataSize;
		result = prime * result + hwVersion;
		result = prime * result + plType;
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
		PIDataFirmware other = (PIDataFirmware) obj;
		if (dataSize != other.dataSize)
			return false;
		if (hwVersion != other.hwVersion)
			return false;
		if (plType != other.plType)
			return false;
		return true;
	}
	
}
