/*
 * Byte constants shared by the DM frame builders: carrier masks ORed into the protocol byte,
 * command IDs, and the LDSETBASEPAGE payload marker that also decides the wakeup byte.
 */
package se.tortevio.pricerlabel.dm;

public interface DMPLFrameSpecificationConsts {
	static final byte Freq32MHz_Burst488us_delay2ms = (byte) 0x00;
	static final byte Freq1245KHz = (byte) 0x80;
	static final byte PINGFRAME_NOACK = 0x17;
	static final byte BROADCAST_WAKUP = (byte) 0x06;
	static final byte PINGFRAME_ACK = (byte) 0x97;

	static final byte LDSETBASEPAGE = (byte) 0x10;
	
	static final byte PING = (byte) 0x00;

}
