/*
 * Builds the raw byte frames sent to Digital Media labels, plus helpers that compare and log
 * frames. The shared singleton keeps a packet ID counter. The other builders hold no state and
 * pack fields at fixed offsets. Addressed frames use one layout: a protocol byte with the carrier
 * mask ORed in, four address bytes with the least significant first, a command ID, a wakeup byte,
 * two access code bytes, the data, and then a two-byte CRC over everything before it. Payloads
 * such as the keycode and base page data are built first and then wrapped by generateKeycodeFrame
 * or createSetBasePage.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Arrays;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.framecodec.Utils;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;

public final class DMPLFrameSpecification implements DMPLFrameSpecificationConsts
{
	private static final Logger log = LogManager.getLogger(DMPLFrameSpecification.class);

	public static final byte VERIFYDM = (byte) 0x01;
	public static final byte LDDATAPI = (byte) 0x05;
	public static final byte LDDATA = (byte) 0x20;
	public static final byte DATACLEAR = (byte) 0x22;
	public static final byte dummyByte = (byte) 0x00;
	public static final byte FW_OK = (byte) 0x43;
	public static final byte FW_NOK = (byte) 0x44;
	private static final byte BUTTONN = (byte) 0x06;

	/**
	 * Starts at -1 (0xFF), so the first getByPacketID call returns 0.
	 */
	private byte byPacketID = (byte) 0xFF;

	/**
	 * Declared volatile so that the double-checked lock in getSingleton gives other threads a
	 * fully constructed instance.
	 */
	private static volatile DMPLFrameSpecification theSingleton;

	private DMPLFrameSpecification() {
	}

	public static DMPLFrameSpecification getSingleton()
	{
		if (theSingleton == null) {
			synchronized(DMPLFrameSpecification.class) {
				if (theSingleton == null) {
					theSingleton = new DMPLFrameSpecification();
				}
			}
		}
		return theSingleton;
	}

	/**
	 * Packs a 23-byte frame: LDDATAPI, then the two bytes ByteCharConvUtil makes from size, then
	 * 0xFF at byte 3. The remaining bytes stay zero from array creation.
	 */
	public byte[] getLDData_PI_FWFrame(long size) {
		byte[] abyLoadPackInfoFrame = new byte[23];
		byte[] dataSize = ByteCharConvUtil.convertToByteArray(size, 2);

		abyLoadPackInfoFrame[0] = LDDATAPI;
		abyLoadPackInfoFrame[1] = dataSize[0];
		abyLoadPackInfoFrame[2] = dataSize[1];
		abyLoadPackInfoFrame[3] = (byte) 0xFF;
		return abyLoadPackInfoFrame;
	}

	/**
	 * Puts LDDATA and the first two sequence bytes in front of the data, so the result is three
	 * bytes longer. sequence must hold at least two bytes.
	 */
	public byte[] getLoadDataFrame(byte[] sequence, byte[] abyDataFrame) {
		byte[] abyLoadDataFrame = new byte[abyDataFrame.length + 3];
		abyLoadDataFrame[0] = LDDATA;
		abyLoadDataFrame[1] = sequence[0];
		abyLoadDataFrame[2] = sequence[1];

		for (int i = 0; i < abyDataFrame.length; i++) {
			abyLoadDataFrame[i + 3] = abyDataFrame[i];
		}

		return abyLoadDataFrame;
	}

	/**
	 * Synchronized so that two callers never get the same ID from one increment. It yields 0, 1,
	 * ..., 127 and then 0 again.
	 */
	public synchronized byte getByPacketID()
	{
		byPacketID++;
		if (byPacketID <= -1) // wraps around: after 0x7F the signed byte goes negative, restart at 0
		{
			byPacketID = dummyByte;
		}
		return byPacketID;
	}

	/**
	 * Gives four bytes, least significant first, through the long overload.
	 */
	private byte[] convertPLAddress(long lPLAddress)
	{
		byte[] abyPLAddressBytes = convertToByteArray(lPLAddress);
		return abyPLAddressBytes;
	}

	private byte[] convertToByteArray(short nNumber)
	{
		return Utils.convertShortToByteArray(nNumber,false);
	}

	/**
	 * Repeated division by 256 fills the bytes from low to high. For example, 74565 (0x12345)
	 * gives 69, then 291 gives 35, leaving 1, so the result is {0x45, 0x23, 0x01, 0x00}. A
	 * negative input skips the loop and stores only its low byte at index 0.
	 */
	public static byte[] convertToByteArray(long lNumber)
	{
		// Least significant byte first, into a 4-byte array.
		byte byRemainder;
		byte[] abyTemp = new byte[4];
		int nLoop;
		long lDivisor;

		nLoop = 0;
		lDivisor = lNumber;

		while (lDivisor >= 256)
		{
			byRemainder = (byte) (lDivisor % 256);
			abyTemp[nLoop] = byRemainder;
			lDivisor = lDivisor / 256;
			nLoop++;
		}

		abyTemp[nLoop] = (byte) lDivisor;


		return abyTemp;
	}

	/*
	 * This one should be used for creating frames that are to be used for
	 * Digital Media types.
	 */
	public byte[] generateKeycodeFrame(ValidESLBarcode barcode, byte tempProtocolCode, int sNewKeycode, short accessCodeForTransmission)
	{

		// The PL ID becomes the four address bytes, and the short access code goes through the
		// private short overload.
		byte[] byPLAddFrame = convertPLAddress(barcode.getPLId());
		byte[] tempAccessCode = convertToByteArray(accessCodeForTransmission);
		int nDataLength = 0;


		// Always returns 23 bytes, so the frame built here is 34 bytes long.
		byte[] abyDMPLData = create23ByteKeycodeFrame(sNewKeycode);

		if (abyDMPLData == null)
		{
			nDataLength = 0;
		}
		else
		{
			nDataLength = abyDMPLData.length;
		}


		/*
		 * Protocol(1), PL Address(4), CommandID(1), Wakeup(1), Access(2), Data(n),
		 * CRC (2)
		 */
		byte byPLFrame[] = new byte[11 + nDataLength];

		// ORs the Freq1245KHz mask (0x80) into the caller's protocol code.
		byte byFinalProtocol = (byte) (Freq1245KHz | tempProtocolCode);
		// Keycode frames use command ID 0x34 with wakeup byte 0.
		byte LDDATA1 = 0x34;
		byte byFinalCommandId = LDDATA1;

		byPLFrame[0] = byFinalProtocol;
		byPLFrame[1] = byPLAddFrame[0];
		byPLFrame[2] = byPLAddFrame[1];
		byPLFrame[3] = byPLAddFrame[2];
		byPLFrame[4] = byPLAddFrame[3];
		byPLFrame[5] = byFinalCommandId;
		byPLFrame[6] = dummyByte;

		if (tempAccessCode != null)
		{
			// The access code bytes go in swapped, index 1 before index 0.
			byPLFrame[7] = tempAccessCode[1];
			byPLFrame[8] = tempAccessCode[0];

		}
		if (abyDMPLData != null)
		{
			for (int i = 0; i < abyDMPLData.length; i++)
			{
				byPLFrame[9 + i] = abyDMPLData[i];
			}
		}

		// Add CRC before adding it to the response object
		byte[] abyChecksum = CRCCalcalcator.calc(byPLFrame, byPLFrame.length - 2);
		// The CRC covers every byte except the last two and is written into those two. With 23
		// data bytes, bytes 0..31 are checksummed and the CRC goes to bytes 32 and 33.
		byPLFrame[9 + nDataLength - 1 + 1] = abyChecksum[0];
		byPLFrame[9 + nDataLength - 1 + 2] = abyChecksum[1];

		return byPLFrame;
	}


	/**
	 * Given a key code, expand it into a 23-byte key code frame.
	 *
	 * @param sNewKeyCode
	 * @return
	 */
	public byte[] create23ByteKeycodeFrame(int sNewKeyCode)
	{
		// Byte 0 is 0x03 and bytes 1 and 2 hold the keycode. Bytes 3..22 stay zero from array
		// creation.
		byte[] keycodeFrame = new byte[23];
		keycodeFrame[0] = 0x03;

		// The long overload puts the low byte at index 0, so 0x1234 gives {0x34, 0x12, ...} and
		// the frame gets 0x12 then 0x34. Bits above 16 are dropped.
		byte[] abyData = convertToByteArray(sNewKeyCode);
		keycodeFrame[1] = abyData[1];
		keycodeFrame[2] = abyData[0];

		for (int i = 22; i < 2; i--)
		{
			keycodeFrame[i] = dummyByte;
		}

		return keycodeFrame;
	}

	public byte[] createSetBasePageFrameData(int newPage, int keyCode,
			boolean isAlwaysUpdate, Set<Byte> usedRegs, boolean shortFrame) {
		// The short form holds only the seven set fields, and the long form is padded with zeros
		// to 23 bytes.
		byte[] basePageFramedata = new byte[shortFrame ? 7 : 23];

		Arrays.fill(basePageFramedata, (byte) 0x00);

		basePageFramedata[0] = LDSETBASEPAGE;
		basePageFramedata[1] = (byte) newPage;

		// Utils.getEnableByte turns the set of used registers into two enable bytes.
		byte[] pcBytes = Utils.getEnableByte(usedRegs);
		basePageFramedata[2] = pcBytes[0];
		basePageFramedata[3] = pcBytes[1];

		if (isAlwaysUpdate) {
			basePageFramedata[4] = 0x00;
		} else {
			basePageFramedata[4] = 0x01;
		}

		// The keycode is stored high byte first, as in create23ByteKeycodeFrame.
		byte[] keyCodeBytes = convertToByteArray(keyCode);
		basePageFramedata[5] = keyCodeBytes[1];
		basePageFramedata[6] = keyCodeBytes[0];

		return basePageFramedata;
	}


	/**
	 * Create and return a 'SetBasePage' frame.
	 *
	 * @param tempPLAddress
	 * @param tempProtocolCode
	 * @param accessCode
	 * @param tempFrameData
	 * @return
	 */
	public synchronized byte[] createSetBasePageFrame(long tempPLAddress, byte tempProtocolCode, short accessCode, byte[] tempFrameData)
	{
		// Stays null if any step throws. The exception is only logged, so callers must handle a
		// null result.
		byte[] tempPLFrame = null;
		try {
			byte[] tempAccessCode = convertToByteArray(accessCode);
			byte[] tempPLAddressBytes = convertPLAddress(tempPLAddress);

			byte SETBASEPAGE = 0x34;
			byte bFrameType = SETBASEPAGE;

			// The feedback mask is zero, so the command ID stays 0x34, and the wakeup byte is not
			// forced off.
			tempPLFrame = createSetBasePage(bFrameType,
					dummyByte,
					tempProtocolCode, Freq1245KHz, tempPLAddressBytes,
					tempAccessCode, tempFrameData, false);
		} catch (Exception e) {
			log.error("E36248 : Error in PLFrameSpecifications "
					+ e.getMessage());
		}

		return tempPLFrame;
	}

	/**
	 * Shares the addressed-frame layout with generateKeycodeFrame but takes the command, feedback
	 * and carrier masks as parameters. Null data gives an 11-byte frame with no payload.
	 */
	private static byte[] createSetBasePage(byte byCommandId, byte byFeedbackMask, byte byProtocolCode, byte byCarrierFreqMask, byte[] abyPLAddress, byte[] abyAccessCode, byte[] abyDMPLData, boolean forcedDoNotWakeMicroProcessor)
	{
		int nDataLength = 0;


		if (abyDMPLData == null)
		{
			nDataLength = 0;
		}
		else
		{
			nDataLength = abyDMPLData.length;
		}

		//Protocol(1), PL Address(4), CommandID(1), Wakeup(1), Access(2), Data(n), CRC (2)
		byte byPLFrame[] = new byte[11 + nDataLength];

		byte byFinalProtocol = (byte) (byCarrierFreqMask | byProtocolCode);
		byte byFinalCommandId = (byte) (byFeedbackMask | byCommandId);

		byPLFrame[0] = byFinalProtocol;
		byPLFrame[1] = abyPLAddress[0];
		byPLFrame[2] = abyPLAddress[1];
		byPLFrame[3] = abyPLAddress[2];
		byPLFrame[4] = abyPLAddress[3];
		byPLFrame[5] = byFinalCommandId;

		// The wakeup byte is 1 unless it is forced off or the payload begins with LDSETBASEPAGE.
		// Data from createSetBasePageFrameData always begins that way, so its frames get 0.
		if (!forcedDoNotWakeMicroProcessor && (abyDMPLData == null || abyDMPLData.length <= 0 || abyDMPLData[0] != LDSETBASEPAGE)) {
			byPLFrame[6] = (byte) (1);
		} else {
			byPLFrame[6] = dummyByte;
		}

		if (abyAccessCode != null)
		{
			byPLFrame[7] = abyAccessCode[1];
			byPLFrame[8] = abyAccessCode[0];
		}
		if (abyDMPLData != null)
		{
			for (int i = 0; i < abyDMPLData.length; i++)
			{
				byPLFrame[9 + i] = abyDMPLData[i];
			}
		}

		// Add CRC before adding it to the response object
		byte[] abyChecksum = CRCCalcalcator.calc(byPLFrame, byPLFrame.length - 2);
		// With no data, nDataLength is 0 and the CRC lands at bytes 9 and 10.
		byPLFrame[9 + nDataLength - 1 + 1] = abyChecksum[0];
		byPLFrame[9 + nDataLength - 1 + 2] = abyChecksum[1];

		return byPLFrame;
	}

	/**
	 * Broadcasts to address 0, with the keycode as two bytes from ByteCharConvUtil and no data.
	 */
	private byte[] createMicroprocessorWakeupFrame(int keyCode, byte protocolCode) {
		byte[] eslAddress = convertPLAddress(0);

		/* Generate the tailer byte*/
		byte page = 0;
		byte addressed = 0;
		byte statusBitEnabled = 0;
		byte wakeupEnabled = 1;

		page = (byte) (page << 3);
		addressed = (byte) (addressed << 2);
		statusBitEnabled = (byte) (statusBitEnabled << 1);

		// The trailer holds the page from bit 3 up, addressed in bit 2, status in bit 1 and wakeup
		// in bit 0. With the fixed values here it is 1.
		byte len = (byte) (page | addressed | statusBitEnabled | wakeupEnabled);

		return PLFrameSpecification.createD1PLFrame(BROADCAST_WAKUP, dummyByte, protocolCode, Freq1245KHz, eslAddress, ByteCharConvUtil.convertToByteArray(keyCode, 2), null, len);
	}

	/**
	 * Byte 0 is FW_OK. Bytes 1 and 2 hold the revision, converted as a short, with index 1 placed
	 * first. The cast to short drops bits above 16.
	 */
	public byte[] getFirewareOkFrame(int frmwreRev){
		byte[] fmOkFrame = new byte[23];
		byte[] frmwreRevArr = convertToByteArray((short) frmwreRev);
		fmOkFrame[0] = FW_OK;
		fmOkFrame[2] = frmwreRevArr[0];
		fmOkFrame[1] = frmwreRevArr[1];
		for(int i = 3; i <= 22; i++){
			fmOkFrame[i] = 0x00;
		}
		return fmOkFrame;
	}


	/**
	 * Uses the same layout as getFirewareOkFrame, with FW_NOK in byte 0.
	 */
	public byte[] getFirewareNokFrame(int frmwreRev){
		byte[] fmNOkFrame = new byte[23];
		byte[] frmwreRevArr = convertToByteArray((short) frmwreRev);
		fmNOkFrame[0] = FW_NOK;
		fmNOkFrame[2] = frmwreRevArr[0];
		fmNOkFrame[1] = frmwreRevArr[1];
		for(int i = 3; i <= 22; i++){
			fmNOkFrame[i] = 0x00;
		}
		return fmNOkFrame;
	}

	/**
	 * Byte 3 is set after the zero fill so that the loop does not clear it.
	 */
	public byte[] getFWPacketInfoFrame(){
		byte[] getFWFrame = new byte[23];
		getFWFrame[0] = LDDATAPI;
		for(int i = 1; i <= 22; i++){
			getFWFrame[i] = 0x00;
		}
		getFWFrame[3] = (byte)0xF0;
		return getFWFrame;
	}

	/**
	 * This method compares two byte-array.
	 *
	 * @param orig
	 * @param codec
	 * @param validBytes
	 * @return codec if the first validBytes bytes are equal - fall back to the
	 *         original if there is a difference, mark this as an error.
	 */
	public static byte[] compareOrigCodec(byte[] orig, byte[] codec, int validBytes) {
		boolean fail = false;
		// Check lengths - if one of them is _shorter_ than validBytes,
		// there is an error.
		if (orig.length < validBytes) {
			fail = true;
		} else if (codec.length < validBytes) {
			fail = true;
		} else {
			// Does not stop at the first mismatch, which gives the same result.
			for (int i = 0; i < validBytes; i++) {
				if (orig[i] != codec[i]) {
					fail = true;
				}
			}
		}
		if (!fail) {
			return codec;
		}

		log.error("E44085 :       FAIL WHALE! - The IRCodec has failed");
		failWhale();
		log.error("E44096 : Please note the differences and inform the ircodec developers.");
		log.error("E44097 : Origframe : " + convertToString(orig));
		log.error("E44098 : Codecframe: " + convertToString(codec));
		log.error("E44099 : ValidBytes: " + validBytes);

		return orig;
	}

	/**
	 * Writes each byte as hex followed by ", ", including after the last one.
	 */
	private static String convertToString(byte[] bytes){
		StringBuilder builder = new StringBuilder();
		for(byte bt:bytes){
			builder.append(Utils.convertByteToHex(bt));
			builder.append(", ");
		}
		return builder.toString();
	}




	private static void failWhale() {
		log.error("E44086 : Fail!");
		log.error("E44087 : F      W     W      W");
		log.error("E44088 : F      W        W  W     W");
		log.error("E44089 : F                    '.  W");
		log.error("E44090 : F        .-\"\"-._     \\ \\.--|");
		log.error("E44091 : F       /       \"-..__) .-'");
		log.error("E44092 : F      |     _         /");
		log.error("E44093 : F      '-.__,   .__.,'");
		log.error("E44094 : F       `'----'._\\--'");
		log.error("E44095 : F      VVVVVVVVVVVVVVVVVVVVV");

	}

	/**
	 * Create a byte array (the message) for temporary view-page display.
	 *
	 * @param plid
	 * @param tempProtocolCode
	 * @param keyCode
	 * @param showInfoTime
	 * @param pageNumber
	 * @param cancelTempPage
	 * @param isSemiPermanentOrStrongLed
	 * @return
	 */
	public byte[] createTempShowViewDMFrame(long plid, byte tempProtocolCode, short keyCode, short showInfoTime, byte pageNumber, boolean cancelTempPage, boolean isSemiPermanentOrStrongLed)
	{		
	    // Trailer byte: bit 0 is wakeup (always set), bit 1 is cancel, bit 2 is addressed (set
	    // when plid is nonzero), bits 3..6 are the page, and bit 7 is semi-permanent or strong
	    // LED.
	    byte length = (byte) 0;
		boolean wakeupBit = true;
		byte[] tmpTime = new byte[2];
		
		pageNumber +=1; // the frame page field is one-based
		
		// Example: pageNumber 2 becomes 3, giving 0x18. With a nonzero plid and no other flags,
		// the byte is 0x18|0x04|0x01 = 0x1D.
		byte pageBits = (byte) ((pageNumber & 0xF)<<3);

		if (wakeupBit) {
			length = 1;
		}
		
		if (cancelTempPage) {
			length |= 2;
		}
		
		if (plid != 0) {
			length |= 4;
		}
		
		length |= pageBits;
		
		if (isSemiPermanentOrStrongLed) {
			length |= 128;
		}
		
		/* Temp View*/
		tmpTime[1] = (byte)(showInfoTime & 0xff);
		// The show time is stored high byte first, so 300 becomes {0x01, 0x2C}.
		tmpTime[0] = (byte)((showInfoTime >> 8) & 0xff);

		// plid goes through the long overload (four bytes, low first) and keyCode through the
		// short overload.
		return PLFrameSpecification.createD1PLFrame(BROADCAST_WAKUP, dummyByte, tempProtocolCode, Freq1245KHz, convertToByteArray(plid), convertToByteArray(keyCode), tmpTime, length);
	}

}
