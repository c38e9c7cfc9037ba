package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;

/**
 * Class implementation to generate the raw MCMI frame byte array.
 */
public class DMMCMIFrameSpecification {
	/** The MCMI protocol */
	private static final byte MCMI_PROTOCOL = 0x10;
	/** The VERIFY_DM command */
	private static final byte VERIFY_DM = 0x01;
	/** The LD_KEYDM command */
	private static final byte LD_KEYDM = 0x03;
	/** The LD_DATA_PI command */
	private static final byte LDDATA_PI = 0x05;
	/** The LD_DATA_DM command */
	private static final byte LDDATA_DM = 0x20;
	/** The BATTERY_OK command */
	private static final byte BAT_OK = 0x3A;
	/** The BATTERY_NOTOK command */
	private static final byte BAT_NOK = 0x3B;
	/** The PING command */
	private static final byte PING = (byte) 0x97;
	/** The PN receive command */
	private static final byte PN_RECEIVE = (byte) 0x99;
	/** The don't care byte for the non-used fields */
	private static final byte DONT_CARE = (byte) 0x00;
	/** The RLC encoding 2 gamma mode */
	private static final byte RLC_GAMMA_ENCODING = (byte) 0x02;

	/**
	 * Generates the MCMI_LD_DATA_PI frame.
	 * 
	 * @param eslID
	 *            the ESL ID
	 * @param rasterData
	 *            the raster data
	 * @param startX
	 *            the image start on X
	 * @param startY
	 *            the image start on Y
	 * @param height
	 *            the image height
	 * @param width
	 *            the image width
	 * @param register
	 *            the image register in which it will be stored
	 * @param numberOfFrames
	 *            the number of frames if this file is a part of large image
	 *            and consists of multiple MCMI result frames
	 * @param frameLength
	 *            the length of each fragment
	 * @return LD_DATA_PI MCMI frame byte array
	 */
	public static byte[] getLDDATA_PIFrame(long eslID, byte[] rasterData, int startX, int startY, int height, int width, byte register,
			byte numberOfFrames, byte frameLength) {
		// A null or empty raster selects multi-frame mode: only the 30-byte header is built, the
		// length field stays zero, and numberOfFrames and frameLength are written instead. A
		// 100-byte raster gives a 130-byte array with the pixels from offset 30.
		boolean isMultiFrame = ((rasterData == null) || (rasterData.length == 0));
		// Allocate the space for the header, plus the raster data when it
		// is sent in this frame
		byte[] ldData_PI;
		if (isMultiFrame) {
			ldData_PI = new byte[30];
		} else {
			ldData_PI = new byte[30 + rasterData.length];
		}
		// the first bytes of the frame are the ESL ID that
		// should receive the MCMI frame (4 bytes most significant byte first)
		byte[] labelID = ByteCharConvUtil.convertToByteArray(eslID, 4);
		// Offsets 0 to 3 hold the ESL ID, most significant byte first.
		System.arraycopy(labelID, 0, ldData_PI, 0, labelID.length);

		// The next three bytes are the board ID, the
		// most significant byte comes first
		ldData_PI[4] = 0x00;
		ldData_PI[4 + 1] = 0x00;
		ldData_PI[4 + 2] = 0x00;

		// The next byte is the MCMI protocol
		ldData_PI[4 + 3] = MCMI_PROTOCOL;

		// The next two bytes are the length of the image
		if (isMultiFrame) {
			ldData_PI[4 + 4] = DONT_CARE;
			ldData_PI[4 + 5] = DONT_CARE;
		} else {
			// The length field counts only the raster bytes, not the header, and it is two bytes
			// wide.
			byte[] imageLength = ByteCharConvUtil.convertToByteArray(rasterData.length, 2);
			System.arraycopy(imageLength, 0, ldData_PI, 4 + 4, 2);
		}

		// The next byte specifies the LD_DATA_PI command
		int commandIndex = 10;
		// Every frame built in this class puts its command byte at offset 10, after the 4-byte ID,
		// 3-byte board ID, protocol byte and 2-byte length.
		ldData_PI[commandIndex] = LDDATA_PI;

		// The next three bytes don't care
		ldData_PI[commandIndex + 1] = DONT_CARE;
		ldData_PI[commandIndex + 2] = DONT_CARE;
		ldData_PI[commandIndex + 3] = DONT_CARE;

		// The next byte specifies the used encoding
		ldData_PI[commandIndex + 4] = RLC_GAMMA_ENCODING;

		// The next byte specifies the available register
		ldData_PI[commandIndex + 5] = register;
		// Offsets 16 and 17 hold the fragment count and fragment length only in multi-frame mode.
		// Single-frame mode zeroes them.
		if (isMultiFrame) {
			// If this is a multiframe image, the next bytes are the number of
			// frames the image is segmented into and the length of each frame
			ldData_PI[commandIndex + 6] = numberOfFrames;
			ldData_PI[commandIndex + 7] = frameLength;
		} else {
			// The next two bytes don't care
			ldData_PI[commandIndex + 6] = DONT_CARE;
			ldData_PI[commandIndex + 7] = DONT_CARE;
		}

		// The next two bytes rotation which is always 0
		ldData_PI[commandIndex + 8] = 0x00;
		// Offsets 18 and 19 are the rotation, which is always written as zero.
		ldData_PI[commandIndex + 9] = 0x00;

		// The next two bytes are the width of the image in bytes
		byte[] widthData = ByteCharConvUtil.convertToByteArray(width, 2);
		// Width, height, startX and startY follow in this order at offsets 20, 22, 24 and 26, two
		// bytes each.
		System.arraycopy(widthData, 0, ldData_PI, commandIndex + 10, 2);

		// The next two bytes are the height of the image in bytes
		byte[] heightData = ByteCharConvUtil.convertToByteArray(height, 2);
		System.arraycopy(heightData, 0, ldData_PI, commandIndex + 12, 2);

		byte[] startXData = ByteCharConvUtil.convertToByteArray(startX, 2);
		System.arraycopy(startXData, 0, ldData_PI, commandIndex + 14, 2);

		byte[] startYData = ByteCharConvUtil.convertToByteArray(startY, 2);
		System.arraycopy(startYData, 0, ldData_PI, commandIndex + 16, 2);

		// Add the PI data
		if (!isMultiFrame) {
			// The raster starts at offset 30, right after the header. Bytes 28 and 29 are never
			// written, so they keep Java's zero default.
			System.arraycopy(rasterData, 0, ldData_PI, commandIndex + 20, rasterData.length);
		}
		return ldData_PI;
	}

	/**
	 * Generates the MCMI_LD_DATA_DM frame.
	 * 
	 * @param labelID
	 *            the ESL ID
	 * @param rasterBytes
	 *            the part of image raster bytes data
	 * @param frameSequence
	 *            the current image fragment sequence
	 * @param packetID
	 *            the packet ID
	 * @return the byte array
	 */
	public static byte[] getLDDATA_DMFrame(long labelID, byte[] rasterBytes, byte frameSequence, byte packetID) {
		// The header fills offsets 0 to 13 and the data starts at 14, so the extra byte at the end
		// stays zero. For example, 40 raster bytes give 55 bytes: data at 14 to 53 and a zero at
		// 54. A null rasterBytes throws here.
		byte[] ldData_DM = new byte[rasterBytes.length + 15];

		byte[] labelIDData = ByteCharConvUtil.convertToByteArray(labelID, 4);
		System.arraycopy(labelIDData, 0, ldData_DM, 0, labelIDData.length);

		// The next three bytes are the board ID, the
		// most significant byte comes first
		ldData_DM[4] = 0x00;
		ldData_DM[4 + 1] = 0x00;
		ldData_DM[4 + 2] = 0x00;

		// The next byte is the MCMI protocol
		ldData_DM[4 + 3] = MCMI_PROTOCOL;

		// The next two bytes are the length of the image
		byte[] imageLength = ByteCharConvUtil.convertToByteArray(rasterBytes.length, 2);
		// In this frame the length is the size of this fragment's raster bytes alone.
		System.arraycopy(imageLength, 0, ldData_DM, 4 + 4, 2);

		// The next byte specifies the LD_DATA_DM command
		int commandIndex = 10;
		ldData_DM[commandIndex] = LDDATA_DM;

		// The next byte don't care
		ldData_DM[commandIndex + 1] = DONT_CARE;

		// The next byte specifies the packet ID
		ldData_DM[commandIndex + 2] = packetID;
		// The next byte specifies the frame fragment number
		ldData_DM[commandIndex + 3] = frameSequence;

		// Add the DM data
		System.arraycopy(rasterBytes, 0, ldData_DM, commandIndex + 4, rasterBytes.length);
		return ldData_DM;
	}

	/**
	 * Generates the MCMI_VERIFY_DM frame.
	 * 
	 * @param labelID
	 *            the ID of the ESL display
	 * @param packetID
	 *            the ID that is mentioned in ESL LD_DATA_DM frame
	 * @return the byte array
	 */
	public static byte[] getVERIFY_DMFrame(long labelID, byte packetID) {
		// Same header as DATA_DM frame
		byte[] verify_DM = new byte[30];

		byte[] labelIDData = ByteCharConvUtil.convertToByteArray(labelID, 4);
		System.arraycopy(labelIDData, 0, verify_DM, 0, labelIDData.length);

		// The next three bytes are the board ID, the
		// most significant byte comes first
		verify_DM[4] = 0x00;
		verify_DM[4 + 1] = 0x00;
		// The same 8-byte prefix is used by every frame here: ID, zero board ID, protocol.
		verify_DM[4 + 2] = 0x00;

		// The next byte is the MCMI protocol
		verify_DM[4 + 3] = MCMI_PROTOCOL;

		// The next two bytes are the length of the image
		verify_DM[4 + 4] = DONT_CARE;
		// Offsets 13 to 29 are never written and keep Java's zero default in the fixed 30-byte
		// frame.
		verify_DM[4 + 5] = DONT_CARE;

		// The next byte specifies the VERIFY_DM command
		verify_DM[4 + 6] = VERIFY_DM;

		// The next byte don't care
		verify_DM[4 + 7] = DONT_CARE;

		// The next byte is the packe ID
		verify_DM[4 + 8] = packetID;
		return verify_DM;
	}

	/**
	 * Generates the ping frame.
	 * 
	 * @param barcode
	 *            the label barcode
	 * @return the ping frame bytes
	 */
	public static byte[] getPINGFrame(ValidESLBarcode barcode) {
		// Same header as DATA_DM frame
		byte[] ping = new byte[30];

		// A null barcode fails here. Only the PL ID of the barcode goes into the frame.
		byte[] labelIDData = ByteCharConvUtil.convertToByteArray(barcode.getPLId(), 4);
		System.arraycopy(labelIDData, 0, ping, 0, labelIDData.length);

		// The next three bytes are the board ID, the
		// most significant byte comes first
		ping[4] = 0x00;
		ping[4 + 1] = 0x00;
		ping[4 + 2] = 0x00;

		// The next byte is the MCMI protocol
		ping[4 + 3] = MCMI_PROTOCOL;

		// The next two bytes are the length of the image
		ping[4 + 4] = DONT_CARE;
		ping[4 + 5] = DONT_CARE;

		// The next byte specifies the PING command
		ping[4 + 6] = PING;
		// Offsets 11 to 29 keep Java's zero default, so the ping frame is always 30 bytes.
		return ping;
	}

	/**
	 * Generates the MCMI_LD_KEY_DM frame.
	 * 
	 * @param eslID
	 *            the ID of the ESL display
	 * @param keyCode
	 *            the key code
	 * @return the byte array
	 */
	public static byte[] getLDKEY_DMFrame(long eslID, int keyCode) {
		byte[] ldKey_DM = new byte[30];

		byte[] labelID = ByteCharConvUtil.convertToByteArray(eslID, 4);
		System.arraycopy(labelID, 0, ldKey_DM, 0, labelID.length);

		// The next label data are the most significant bytes of boardID
		// label
		ldKey_DM[4 + 2] = 0x00;
		ldKey_DM[4 + 1] = 0x00;
		ldKey_DM[4] = 0x00;

		// The next byte gives protocol type
		ldKey_DM[4 + 3] = MCMI_PROTOCOL;

		// Next two bytes give length of data incl command byte, will be zero for
		// this case
		int lengthInd = 8;
		System.arraycopy(ByteCharConvUtil.convertToByteArray(0L, 2), 0, ldKey_DM, lengthInd, 2);

		// The next byte is the LD_KEYDM command
		int commandLength = lengthInd + 2;
		ldKey_DM[commandLength] = LD_KEYDM;
		// Next two bytes has don't care
		ldKey_DM[commandLength + 1] = 0x00;
		ldKey_DM[commandLength + 2] = 0x00;
		// The next two bytes have the key code
		byte[] keycodeData = ByteCharConvUtil.convertToByteArray(keyCode, 2);
		// The key code goes to offsets 13 and 14, as two bytes.
		System.arraycopy(keycodeData, 0, ldKey_DM, commandLength + 3, keycodeData.length);

		// Reminder is all don't care
		for (int i = commandLength + 5; i <= 30 - 1; i++) {
			ldKey_DM[i] = 0x00;
		}
		return ldKey_DM;
	}

	/**
	 * Generates the MCMI_BATTERY_OK frame.
	 * 
	 * @param eslID
	 *            the ID of the ESL display
	 * @return the byte array
	 */
	public static byte[] getBATTERY_OKFrame(long eslID) {
		byte[] batteryOK = new byte[30];

		byte[] eslIDData = ByteCharConvUtil.convertToByteArray(eslID, 4);
		System.arraycopy(eslIDData, 0, batteryOK, 0, eslIDData.length);

		// The next three bytes are the board ID, the
		// most significant byte comes first
		batteryOK[4 + 2] = 0x00;
		batteryOK[4 + 1] = 0x00;
		batteryOK[4] = 0x00;

		// The next byte is the MCMI protocol
		batteryOK[4 + 3] = MCMI_PROTOCOL;

		// The next two bytes are don't care
		System.arraycopy(ByteCharConvUtil.convertToByteArray(0L, 2), 0, batteryOK, 4 + 4, 2);
		// The next byte is BATTERY OK
		batteryOK[4 + 6] = BAT_OK;

		// Reminder is all don't care
		for (int i = 4 + 7; i <= 30 - 1; i++) {
			batteryOK[i] = 0x00;
		}
		return batteryOK;
	}

	/**
	 * Generates the MCMI_BATTERY_NOT_OK frame.
	 * 
	 * @param eslID
	 *            the ID of the ESL display
	 * @return the byte array
	 */
	public static byte[] getBATTERY_NOTOKFrame(long eslID) {
		byte[] batteryNotOk = new byte[30];

		byte[] eslIDData = ByteCharConvUtil.convertToByteArray(eslID, 4);
		System.arraycopy(eslIDData, 0, batteryNotOk, 0, eslIDData.length);

		// The next three bytes are the board ID, the
		// most significant byte comes first
		batteryNotOk[4 + 2] = 0x00;
		batteryNotOk[4 + 1] = 0x00;
		batteryNotOk[4] = 0x00;

		// The next byte is the MCMI protocol
		batteryNotOk[4 + 3] = MCMI_PROTOCOL;

		// The next two bytes are don't care
		System.arraycopy(ByteCharConvUtil.convertToByteArray(0L, 2), 0, batteryNotOk, 4 + 4, 2);
		// The next byte is BATTERY NOT OK
		batteryNotOk[4 + 6] = BAT_NOK;

		// Reminder is all don't care
		for (int i = 4 + 7; i <= 30 - 1; i++) {
			batteryNotOk[i] = 0x00;
		}
		return batteryNotOk;
	}

	/**
	 * Create CMD Ping frame chain.
	 * 
	 * @param barcode
	 *            ValidESLBarcode
	 * @return ping frame chain
	 */
	public static FrameChainList createMCMIPingFrameChainList(ValidESLBarcode barcode) {
		byte[] mcmiFrame = getPINGFrame(barcode);
		// The ping goes out as a single ROAM_FRAME, in a chain of one frame registered as MCMI.
		Frame frame = new Frame(mcmiFrame, FrameType.ROAM_FRAME);
		ArrayList<Frame> frameChain = new ArrayList<Frame>();
		frameChain.add(frame);

		FrameChainList frameChainList = new FrameChainList();
		frameChainList.addMCMI(frameChain);

		return frameChainList;
	}

}
