package se.tortevio.framecodec.dmdata.lddatapi;

import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

/**
 * This interface represents a packet info block in the LDDataAPI in the DMSpecialization
 *
 */
public interface PIData {
	
	/**
	 * Fills the bytes in the byte array representing the image's packet info block
	 * @param irData byte array representing an image packet
	 * @return irData byte array with the packet info bytes added
	 */
	public byte[] fill(byte[] irData);
	
	/**
	 * Gets the type of the packet info block
	 * @return PIType type of packet info block
	 */
	public DMIRSourceLDDataPI.PIType getPIType();
	
}
