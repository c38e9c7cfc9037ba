package se.tortevio.framecodec.dmdata.lddatapi;

import java.util.Arrays;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

/**
 * Packet info datablock for file transfer to DMSpecializations 
 *
 */
public class PIDataFileTransfer implements PIData{

	private final short dataSize;
	private final short keyCode;
	
	/**
	 * Rebuilds the block from received data. The size comes from bytes 1 and 2 and the key code
	 * from bytes 14 and 15. Both are decoded with the same flag fill uses to encode, so a fill and
	 * reparse give back equal blocks.
	 */
	public PIDataFileTransfer(IRBytesProvider provider){
		byte[] bytes = provider.getIRData(null);
		this.dataSize = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 1, 3), true);
		this.keyCode = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 14, 16), true);
	}
	
	/**
	 * @param dataSize the size of the transfer
	 * @param keyCode code sent back by the electronic shelf label
	 * @param updateDisplay flag for if the display should be updated
	 * @param setBasePage flag for setting the unused flash memory pages to its value at production
	 * @param usedRegisters flag per driver register whether its corresponding values in the following fields should be used
	 * @param enableUsedRegisters flag for enabling the usedRegisters field
	 * @param supportsSetBasepage flag for resetting the unused pages to its value at production
	 */
	public PIDataFileTransfer(short dataSize, short keyCode, boolean updateDisplay, boolean setBasePage, 
			byte[] usedRegisters, boolean enableUsedRegisters, boolean supportsSetBasepage){
		this.dataSize = dataSize;
		this.keyCode = keyCode;
	}
	
	/**
	 * Writes the size to bytes 1 and 2 and the key code to bytes 14 and 15, and zeroes bytes 4 to
	 * 13, 17 and 18. Bytes 0 and 3 keep the caller's values.
	 */
	@Override
	public byte[] fill(byte[] irData) {
		byte[] bytes = Utils.convertShortToByteArray(this.dataSize, true);
		irData[1] = bytes[0];
		irData[2] = bytes[1];
		irData[4] = 0x00;
		irData[5] = 0x00;
		irData[6] = 0x00;
		irData[7] = 0x00;
		irData[8] = 0x00;
		irData[9] = 0x00;
		irData[10] = 0x00;
		irData[11] = 0x00;
		irData[12] = 0x00;
		irData[13] = 0x00;
		bytes = Utils.convertShortToByteArray(this.keyCode, true);
		irData[14] = bytes[0];
		irData[15] = bytes[1];
		irData[16] |= 0;
		irData[16] |= 0;
		irData[17] = 0x00;
		irData[18] = 0x00;
		return irData;
	}

	/**
	 * Uses the same two fields as equals, so equal blocks hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dataSize;
		result = prime * result + keyCode;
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
		PIDataFileTransfer other = (PIDataFileTransfer) obj;
		if (dataSize != other.dataSize)
			return false;
		if (keyCode != other.keyCode)
			return false;
		return true;
	}

	@Override
	public DMIRSourceLDDataPI.PIType getPIType() {
		return DMIRSourceLDDataPI.PIType.FILE_TRANSFER;
	}

	@Override
	public String toString() {
		return "PIDataFileTransfer [dataSize=" + dataSize + ", keyCode=" + keyCode + "]";
	}

	/**
	 * The size is a signed short, so sizes above 32767 come back negative. Mask with 0xFFFF to get
	 * the unsigned value.
	 */
	public short getDataSize() {
		return dataSize;
	}

	public short getKeyCode() {
		return keyCode;
	}

}
