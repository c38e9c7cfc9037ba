/*
 * Builds and describes byte frames for the basestation protocol. Short-format frames (byte 1 set
 * to 1) hold a one-byte length at index 2 that counts from index 3 through the end marker, the
 * command at index 4, zero bytes at 5 and 6, a one-byte payload length at index 7 and the payload
 * from index 8. Long-format frames (byte 1 set to 2) widen both lengths to two bytes, which moves
 * each later field by one. The builders close frames with the end marker 3 and a zero checksum
 * byte. getFrameDescription and getFrameType read these positions back into log text: the format
 * byte picks the offset, and trxParamMap names the transceiver parameters.
 */
package se.tortevio.infrastructure.basestation.ir;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.commons.util.ByteCharConvUtil;

public final class BasestationFrameSpecification {

	/**
	 * Used only by getFrameType, which logs at debug level any frame too short for the positions
	 * it reads.
	 */
	private static final Logger log = LogManager.getLogger(BasestationFrameSpecification.class);
	/**
	 * frame ID for system requests and commands.
	 */
	private static final byte frameId = 0;

	/**
	 * Hard coded checksum byte for commands.
	 */
	private static final byte byChecksum = 0;

	/*
	 * List of the basestation commands.
	 */
	/**
	 * transmit reception control
	 */
	public static final byte TD_TRIRPL = 0x01;
	/**
	 * Transmit TRX on/off
	 */
	public static final byte TD_IRTXMASK = 0x02;
	/**
	 * Set parameter
	 */
	public static final byte TD_SETPAR = 0x03;
	/**
	 * Get parameter
	 */
	public static final byte TD_GETPAR = 0x04;
	/**
	 * Set TRx parameter
	 */
	public static final byte TD_SETTRXPAR = 0x05;
	/**
	 * Get TRx parameter
	 */
	public static final byte TD_GETTRXPAR = 0x06;
	/**
	 * Write memory
	 */
	public static final byte TD_WRMEM = 0x07;
	/**
	 * Read memory
	 */
	public static final byte TD_RDMEM = 0x08;
	/**
	 * Fill memory with constant
	 */
	public static final byte TD_FILLMEM = 0x09;
	/**
	 * Calculate check sum
	 */
	public static final byte TD_CALCCHK = 0x0A;
	/**
	 * IRM Mode data load (PPMLOAD)
	 */
	public static final byte TD_DLPLD = 0x0B;
	/**
	 * Start from address
	 */
	public static final byte TD_GO = 0x0C;
	/**
	 * Start periodical RAM test
	 */
	public static final byte TD_RAMTST = 0x0D;
	/**
	 * Send IR localisation command
	 */
	public static final byte TD_TRXLOCCMD = 0x0E;
	/**
	 * Send IR localisation command (new)
	 */
	public static final byte TD_TRXLOCCMD2 = 0x0F;
	/***
	 * TRX receive mask
	 */
	public static final byte TD_IRRXMASK = 0x10;
    /***
     * Cable length reading
     */
    public static final byte TD_CABLE_CMD = 0x11;
	public static final byte TD_GETPAR_STATUS = 0x12;

	/**
	 * Same value as TD_SWITCHENV (0x22), so getFrameType labels any frame that carries this
	 * command byte as TD_SWITCHENV.
	 */
	public static final byte TD_SETPAR_DELAY = 0x22;
	/**
	 * Command bytes of the long-format frames built by getTD_IMAGECommand, getTD_PACKETCommand and
	 * getTD_SWITCHENVCommand, written at index 5.
	 */
	public static final byte TD_IMAGE = 0x20;
	public static final byte TD_PACKET = 0x21;
	public static final byte TD_SWITCHENV = 0x22;

	/*
	 * List of parameters of td_getpar commands supported by basestation.
	 */
	/**
	 * Error status and mode
	 */
	public static final byte PARAM_OPERSTATE = 0x04;
	/**
	 * BS3 Module hardware ID
	 */
	public static final byte PARAM_HWID = 0x09;
	/**
	 * BS3 Module software ID
	 */
	public static final byte PARAM_SWID = 0x08;
	/**
	 * Flashing LEDs
	 */
	public static final byte PARAM_LED = 0x00;
	/**
	 * Starttime for TD_TRXLOCCMD
	 */
	public static final byte PARAM_TXMASKLIM = 11;
	/**
	 * Sector timeout value
	 */
    public static final byte PARAM_SCTMOUT = 0x0E;
	/**
	 * xmt power on bs3/irpbs2
	 */
	public static final byte PARAM_TXPOW = 0x14;

	/*
	 * List of parameters of td_gettrxpar commands supported by tranceivers.
	 */
	public static final byte TRXPAR_STATUS = 18;
	/**
	 * Parameter ids written at index 9 of TD_GETTRXPAR and TD_SETTRXPAR frames; trxParamMap maps
	 * the same values back to these names for logging.
	 */
	public static final byte TRXPAR_HWID = 5;
	public static final byte TRXPAR_SWID = 3;
	public static final byte TRXPAR_LEDS = 2;
	public static final byte TRXPAR_THRESH = 0x0F;
	public static final byte TRXPAR_IQOFFSET = 0x11;

	public static final byte TRXPAR_DELAY = 0x22;
	public static final byte TRXPAR_LEDCHAIN = 0x24;
	public static final byte TRXPAR_HWSTATUS = 0x25;
	/**
	 * RF Protocol
	 */
	public static final byte TRXPAR_PROT = 12;
	/**
	 * Search time for BS3 transceiver.
	 */
	public static final byte TRXPAR_RXTXCTL = 9;
	/**
	 * System that reside within the transceiver which in this case is PPM
	 */
	public static final byte TRXPAR_TYPE = 7;

	public static final byte TRXPAR_TRSHMULT = 0x13;

	/*
	 * List of Image types.
	 */
	public static final byte IMAGE_TYPE_KERNEL = 0x00;
	public static final byte IMAGE_TYPE_RAMDISK = 0x01;

	/**
	 * No instances; all members are static.
	 */
	private BasestationFrameSpecification() {
	}

	/**
	 * 
	 * @param trxFrame
	 *            byte array
	 * @param byTrxAddr
	 *            trxAddress for which command has to be sent.
	 * @return byte array representing IR_LOCCMD command
	 */
	public static byte[] getTRX_LOCCMDcommand(final byte[] trxFrame, final byte byTrxAddr) {
		// Short format with 11 fixed bytes plus the transceiver frame. For a 4-byte trxFrame the
		// result is 15 bytes, with 11 at index 2 (indices 3 through the end marker) and 5 at index
		// 7 (the address plus 4 data bytes).
		final int nTrxCmdLength = trxFrame.length;
		final byte[] byIRLocCmd = new byte[nTrxCmdLength + 11];
		byIRLocCmd[0] = 2;
		byIRLocCmd[1] = 1;
		// Cast to one byte, so a trxFrame longer than 248 bytes makes this length wrap.
		byIRLocCmd[2] = (byte) (nTrxCmdLength + 7);
		byIRLocCmd[3] = 2;
		byIRLocCmd[4] = TD_TRXLOCCMD;
		byIRLocCmd[5] = 0;
		byIRLocCmd[6] = 0;
		byIRLocCmd[7] = (byte) (nTrxCmdLength + 1);
		byIRLocCmd[8] = byTrxAddr;
		System.arraycopy(trxFrame, 0, byIRLocCmd, 9, nTrxCmdLength);
		byIRLocCmd[byIRLocCmd.length - 2] = 3;
		byIRLocCmd[byIRLocCmd.length - 1] = byChecksum;
		return byIRLocCmd;
	}

	/**
	 * 
	 * @param trxFrame
	 *            byte array
	 * @param byTrxAddr
	 *            trxAddress for which command has to be sent.
	 * @return byte array representing IR_LOCCMD command
	 */
	public static byte[] getTRX_LOCCMDcommand2(final byte[] trxFrame, final byte byTrxAddr, final byte txPort, final int irLocCmdMaxCount) {
		// Same layout as getTRX_LOCCMDcommand, with the transmit port inserted after the address
		// at index 9. This moves the data to index 10 and adds one to both lengths: a 4-byte
		// trxFrame gives 16 bytes, with 12 at index 2 and 6 at index 7.
		final int nTrxCmdLength = trxFrame.length;
		final byte[] byIRLocCmd = new byte[nTrxCmdLength + 12];
		byIRLocCmd[0] = 2;
		byIRLocCmd[1] = 1;
		byIRLocCmd[2] = (byte) (nTrxCmdLength + 8);
		byIRLocCmd[3] = 2;
		byIRLocCmd[4] = TD_TRXLOCCMD2;
		byIRLocCmd[5] = 0;
		byIRLocCmd[6] = 0;
		byIRLocCmd[7] = (byte) (nTrxCmdLength + 2);
		byIRLocCmd[8] = byTrxAddr;
		byIRLocCmd[9] = txPort;

		System.arraycopy(trxFrame, 0, byIRLocCmd, 10, nTrxCmdLength);
		byIRLocCmd[byIRLocCmd.length - 2] = 3;
		byIRLocCmd[byIRLocCmd.length - 1] = byChecksum;

		return byIRLocCmd;
	}

	/**
	 * Builds the RAM test command; the tested address range is hard coded.
	 * 
	 * @param expImageStartAddr
	 * @param firmwareSize
	 * @return
	 */
	private static byte[] getTD_RAMTSTCommand(final byte[] expImageStartAddr, final byte[] firmwareSize) {

		// Fixed 14-byte frame: 10 at index 2 covers indices 3 to 12, and 4 at index 7 covers the
		// start and end address pairs at indices 8 to 11.
		final byte[] cmdFrame = new byte[14];
		cmdFrame[0] = 2;
		cmdFrame[1] = 1;
		cmdFrame[2] = 10;
		cmdFrame[3] = 2;
		cmdFrame[4] = TD_RAMTST;
		cmdFrame[5] = (byte) 0;
		cmdFrame[6] = (byte) 0;
		cmdFrame[7] = (byte) 4;
		cmdFrame[8] = 0x40; // Start Address
		cmdFrame[9] = 0x0;
		cmdFrame[10] = (byte) 0xFD; // End Address
		cmdFrame[11] = (byte) 0x7F; // 127
		cmdFrame[12] = 3;
		cmdFrame[cmdFrame.length - 1] = byChecksum;
		return cmdFrame;
	}

	/**
	 * Builds the fill memory command.
	 * 
	 * @return
	 */
	public static byte[] getTD_FILLMEMCommand() {
		// note: the memory range and the fill value are hard coded.

		final byte[] cmdFrame = new byte[16];

		// Index 2 holds 12 (indices 3 to 14) and index 7 holds 6, the payload at indices 8 to 13:
		// a zero byte, the start address, the end address and the fill value.
		cmdFrame[0] = 2;
		cmdFrame[1] = 1;
		cmdFrame[2] = 0xC;
		cmdFrame[3] = 2;
		cmdFrame[4] = TD_FILLMEM;
		cmdFrame[5] = 0;
		cmdFrame[6] = 0;
		cmdFrame[7] = 6;
        cmdFrame[8] = 0;

        cmdFrame[9] = 0x40; // 0x40, 0x00 - start address
        cmdFrame[10] = 0;
		cmdFrame[11] = (byte) 0xFD; // 0xFD, 0x7F - end address
		cmdFrame[12] = 0x7F;
		cmdFrame[13] = 0; // value
		cmdFrame[14] = 3;
		cmdFrame[cmdFrame.length - 1] = byChecksum;
		return cmdFrame;
	}

	/**
	 * Write memory command
	 * 
	 * @param abyData
	 * @param abyExpImageStartAddress
	 * @param byMemType
	 * @return
	 */
	public static byte[] getTD_WRITEMEMCommand(final byte[] abyData, final byte[] abyExpImageStartAddress, final byte byMemType) {

		// The payload is the memory type, two address bytes and the data, hence nDataSize + 3 at
		// index 7; the address array must hold at least two bytes. For 8 data bytes the frame is
		// 21 bytes, with 17 at index 2 and 11 at index 7.
		final int nDataSize = abyData.length;
		final byte[] cmdFrame = new byte[13 + nDataSize];
		cmdFrame[0] = 2;
		cmdFrame[1] = 1;
		// One-byte length, so more than 246 data bytes makes it wrap.
		cmdFrame[2] = (byte) (nDataSize + 9);
		cmdFrame[3] = 2;
		cmdFrame[4] = TD_WRMEM;
		cmdFrame[5] = 0;
		cmdFrame[6] = 0;
		cmdFrame[7] = (byte) (nDataSize + 3);
		cmdFrame[8] = byMemType; // memory type
		cmdFrame[9] = abyExpImageStartAddress[0]; // start addr
		cmdFrame[10] = abyExpImageStartAddress[1];
		System.arraycopy(abyData, 0, cmdFrame, 11, nDataSize);
		cmdFrame[cmdFrame.length - 2] = 3;
		cmdFrame[cmdFrame.length - 1] = byChecksum;
		return cmdFrame;
	}

	/**
	 * Check sum calculation
	 * 
	 * @param expImageStartAddr
	 * @param firmwareSize
	 * @return
	 */
	private static byte[] getTD_CALCHKCommand(final byte[] expImageStartAddr, final byte[] firmwareSize) {

		// The four payload bytes at indices 8 to 11 are constants; index 2 holds 10 and index 7
		// holds 4, as in getTD_RAMTSTCommand.
		final byte[] cmdFrame = new byte[15];
		cmdFrame[0] = 2;
		cmdFrame[1] = 1;
		cmdFrame[2] = 10;
		cmdFrame[3] = 2;
		cmdFrame[4] = TD_CALCCHK;
		cmdFrame[5] = (byte) 0;
		cmdFrame[6] = (byte) 0;
		cmdFrame[7] = (byte) 4;
		cmdFrame[8] = 0x41;
		cmdFrame[9] = 0x42;
		cmdFrame[10] = (byte) 0xB9;
		cmdFrame[11] = (byte) 0x2E;
		cmdFrame[12] = 3;
		cmdFrame[13] = 0;
		cmdFrame[14] = byChecksum;
		return cmdFrame;
	}

	/**
	 * Builds the TD_GO command for the given start address.
	 * 
	 * @param startAddress
	 * 
	 */
	public static byte[] getTD_GOCommand(byte[] startAddress) {

		// A null address yields start address zero. A non-null array must have at least two bytes,
		// which are copied into indices 8 and 9 as they are.
		if (startAddress == null) {
			startAddress = new byte[2];
			startAddress[0] = 0x0;
			startAddress[0] = 0x0;
		}

		// 12-byte frame: 8 at index 2 counts indices 3 to 10, and 2 at index 7 counts the two
		// address bytes.
		final byte[] cmdFrame = new byte[12];

		cmdFrame[0] = 2;
		cmdFrame[1] = 1;
		cmdFrame[2] = 8;
		cmdFrame[3] = 2;
		cmdFrame[4] = TD_GO;
		cmdFrame[5] = 0;
		cmdFrame[6] = 0;
		cmdFrame[7] = 2;
		cmdFrame[8] = startAddress[0]; // start addr
		cmdFrame[9] = startAddress[1];
		cmdFrame[10] = 3;
		cmdFrame[cmdFrame.length - 1] = byChecksum;
		return cmdFrame;
	}

	/**
	 * Builds a TD_GETPAR frame for the given parameter.
	 * 
	 * @param byParamID
	 * @return
	 */
	public static byte[] getTD_GETPARCommand(final byte byParamID) {
		// Index 4 takes its value from BasestationCommand.TD_GETPAR rather than the TD_GETPAR
		// constant. 7 at index 2 counts indices 3 to 9, and 1 at index 7 counts the single
		// parameter id.
		final byte[] cmdFrame = new byte[11];
		cmdFrame[0] = 2;
		cmdFrame[1] = 1;
		cmdFrame[2] = 7;
		cmdFrame[3] = 2;
		cmdFrame[4] = BasestationCommand.TD_GETPAR.getValue();
		cmdFrame[5] = 0;
		cmdFrame[6] = 0;
		cmdFrame[7] = 1;
		cmdFrame[8] = byParamID;
		cmdFrame[9] = 3;
		cmdFrame[cmdFrame.length - 1] = byChecksum;
		return cmdFrame;
	}

    /**
     * Same 11-byte layout as getTD_GETPARCommand, with the transceiver address as the one payload
     * byte at index 8.
     */
    public static byte[] getTD_CABLELENGTHCommand(final byte byTrxAddress) {
        final byte[] cmdFrame = new byte[11];
        cmdFrame[0] = 2;
        cmdFrame[1] = 1;
        cmdFrame[2] = 7;
        cmdFrame[3] = 2;
        cmdFrame[4] = TD_CABLE_CMD;
        cmdFrame[5] = 0;
        cmdFrame[6] = 0;
        cmdFrame[7] = 1;
        cmdFrame[8] = byTrxAddress;
        cmdFrame[9] = 3;
        cmdFrame[cmdFrame.length - 1] = byChecksum;
        return cmdFrame;
    }

	/**
	 * Method to pass TransTracTRPBS3 transceiver parameters
	 * 
	 * @param byTrxAddress
	 * @param trxParamData
	 * @param TRXPAR
	 * @return
	 */
	public static byte[] getTD_SETTRXPARFrame(final byte byTrxAddress, final byte[] trxParamData, final byte TRXPAR) {
		// The payload is the address, the parameter id and the data, so index 7 holds 2 + length.
		// With 3 data bytes the frame is 15 bytes, with 11 at index 2 and 5 at index 7.
		final int trxParamLength = trxParamData.length;
		final byte[] byframe = new byte[trxParamLength + 12];
		byframe[0] = 2;
		byframe[1] = 1;
		byframe[2] = (byte) (8 + trxParamLength);
		byframe[3] = 2;
		byframe[4] = TD_SETTRXPAR;
		byframe[5] = 0;
		byframe[6] = 0;
		byframe[7] = (byte) (2 + trxParamLength);
		byframe[8] = byTrxAddress;
		byframe[9] = TRXPAR;
		System.arraycopy(trxParamData, 0, byframe, 10, trxParamLength);
		byframe[byframe.length - 2] = 3;
		byframe[byframe.length - 1] = byChecksum;
		return byframe;
	}

	/**
	 * 
	 * @param byTRXParam
	 * @param byTrxAddress
	 * @return
	 */
	public static byte[] getTD_GETTRXPAR(final byte byTRXParam, final byte byTrxAddress) {
		// The parameter id is the first argument, but the frame puts the address at index 8 and
		// the parameter id at index 9, where getFrameType looks it up in trxParamMap.
		final byte[] byframe = new byte[12];
		byframe[0] = 2;
		byframe[1] = 1;
		byframe[2] = 8;
		byframe[3] = 2;
		byframe[4] = TD_GETTRXPAR;
		byframe[5] = 0;
		byframe[6] = 0;
		byframe[7] = 2;
		byframe[8] = byTrxAddress;
		byframe[9] = byTRXParam;
		byframe[10] = 3;
		byframe[byframe.length - 1] = byChecksum;
		return byframe;
	}

	/**
	 * Method to pass all short packet protcol including TransTrac frames to the
	 * IRPBS2 module or TRPBS3 transceivers.
	 * 
	 * @param plftFrame
	 * @param tagId
	 * @return
	 */
	public static byte[] getTD_TRIRPLCommand(final byte[] plftFrame, final TagId tagId) {
		// Delegates with mask 0, so byte 8 carries the tag id alone.
		return getTD_TRIRPLCommand(plftFrame, tagId, (byte) 0);
	}

	public static byte[] getTD_TRIRPLCommand(final byte[] plftFrame, final TagId tagId, final byte mask) {
		// For a 5-byte plftFrame: an 18-byte frame, 14 at index 2, and 8 at index 7 (tag byte, two
		// bit-length bytes, 5 data bytes). The bit length is 40, written as 0x00, 0x28.
		final int nLength = plftFrame.length;
		final byte[] byPLBitsLength = getPLBitLength(nLength);
		final byte[] plFrame = new byte[nLength + 13];
		plFrame[0] = 2;
		plFrame[1] = 1;
		plFrame[2] = (byte) (9 + nLength);
		plFrame[3] = 2;
		plFrame[4] = TD_TRIRPL;
		plFrame[5] = 0;
		plFrame[6] = 0;
		plFrame[7] = (byte) (3 + nLength);
		// The mask is ORed over the tag id. getTRIRPLCommand decodes the top two bits of this byte
		// as the protocol and the low two bits as single, start or stop.
		plFrame[8] = (byte) (mask | tagId.getTagId());
		plFrame[9] = byPLBitsLength[0];
		plFrame[10] = byPLBitsLength[1];
		System.arraycopy(plftFrame, 0, plFrame, 11, nLength);
		plFrame[plFrame.length - 2] = 3;
		plFrame[plFrame.length - 1] = byChecksum;
		return plFrame;
	}

	/**
	 * this method to be used to select transmitter from basestation
	 * 
	 * @param trxAddressList
	 *            16 byte transmitter mask; the first 16 bytes are copied into
	 *            the frame.
	 * @return
	 */
	public static byte[] getTD_IRTXMASKCommand(final byte[] trxAddressList) {
		// Fixed 26-byte frame: 22 at index 2 counts indices 3 to 24, and 16 at index 7 counts the
		// mask. The copy throws if trxAddressList holds fewer than 16 bytes.
		final byte[] cmd = new byte[26];

		cmd[0] = 2;
		cmd[1] = 1;
		cmd[2] = 22;
		cmd[3] = 2;
		cmd[4] = TD_IRTXMASK;
		cmd[5] = 0;
		cmd[6] = 0;
		cmd[7] = 16;
		System.arraycopy(trxAddressList, 0, cmd, 8, 16);
		cmd[cmd.length - 2] = 3;
		cmd[cmd.length - 1] = byChecksum;
		return cmd;
	}

	/**
	 * @param byParamId
	 * @param byWriteValue
	 * @return
	 */
	public static byte[] getTD_SETPARCommand(final byte byParamId, final byte[] byWriteValue) {
		// dataLength counts the parameter id plus the value. A 2-byte value gives a 13-byte frame,
		// with 9 at index 2 and 3 at index 7.
		final int dataLength = byWriteValue.length + 1;
		final byte[] byframe = new byte[dataLength + 10];
		byframe[0] = 2;
		byframe[1] = 1;
		byframe[2] = (byte) (dataLength + 6);
		byframe[3] = 2;
		byframe[4] = TD_SETPAR;
		byframe[5] = 0;
		byframe[6] = 0;
		byframe[7] = (byte) dataLength;
		byframe[8] = byParamId;
		System.arraycopy(byWriteValue, 0, byframe, 9, byWriteValue.length);
        byframe[byframe.length - 2] = 3;
		byframe[byframe.length - 1] = byChecksum;
		return byframe;
	}

	/**
	 * Convert the byte count into a 2 bytes long bit length
	 * 
	 * @param PLBitLength
	 *            number of bytes
	 * @return
	 */
	private static byte[] getPLBitLength(final int PLBitLength) {
		final byte[] abyPLBitsLength = new byte[2];
		// Converts bytes to bits and splits the count into two bytes: 5 bytes gives 40, written as
		// 0x00 and 0x28; 300 bytes gives 2400 = 0x0960, written as 0x09 and 0x60. Counts above
		// 8191 bytes exceed 16 bits, and the excess high bits are lost.
		final int nPLBitLength = PLBitLength * 8;
		// most significant byte first
		abyPLBitsLength[0] = (byte) (nPLBitLength >> 8);
		abyPLBitsLength[1] = (byte) nPLBitLength;
		return abyPLBitsLength;
	}

	/**
	 * Will parse BS3 message and return string representation of it. except
	 * Basestation Response.
	 * 
	 * @param yframe
	 * @param isRequest
	 * @return
	 */
	public static String getFrameDescription(final byte[] yframe, final boolean isRequest) {
		// The frame id is read at index 5 for short frames and at index 6 for long ones; for any
		// other format byte it stays 0. These reads sit outside getFrameType's try block, so a
		// frame too short for them throws.
		byte frameId = (byte) 0;
		String sInOut = "Rec";
		final byte requestFrameOffSet = isBrodcast(yframe[1]);
		if (requestFrameOffSet != -1) {
			frameId = yframe[5 + requestFrameOffSet];
		}

		// Masked so the id prints unsigned: byte 0xC8 shows as 200 rather than -56.
		final int status = frameId & 0xff;
		if (isRequest) {
			sInOut = "Snd";
		}

		// A request from getTD_SETPARCommand(PARAM_LED, ...) logs as "Snd id 0 cmd --TD_SetPar--
		// FLASHING_LED".
		return sInOut + " id " + status + " cmd " + getFrameType(yframe, isRequest);
	}

	public static String getTRIRPLCommand(final byte byTrirplCommand) {
		String sTrirpl = "";
		// The int conversion sign-extends, but each mask keeps only low-byte bits. Example: 0x41
		// gives " PP16 Start"; top bits 0xC0 give " Not defined", and low bits 3 give " Unknown".
		final int trirplCommand = byTrirplCommand;
		switch (0xC0 & trirplCommand) {
		case 0x00:
			sTrirpl += " PP4";
			break;
		case 0x40:
			sTrirpl += " PP16";
			break;
		case 0x80:
			sTrirpl += " MCMI";
			break;
		default:
			sTrirpl += " Not defined";
		}
		switch (0x03 & trirplCommand) {
		case 0x00:
			sTrirpl += " Single";
			break;
		case 0x01:
			sTrirpl += " Start";
			break;
		case 0x02:
			sTrirpl += " Stop";
			break;
		default:
			sTrirpl += " Unknown";
		}
		return sTrirpl;
	}

	/**
	 * Returns PLF command description based on given pl frame type and command
	 * id
	 * 
	 * @param abyPLFrameType
	 * @param abyPLCommand
	 */
	public static String getPLCommand(final byte abyPLFrameType, final byte abyPLCommand) {
		String szPLCommand = "";
		// Only frame types 0x80 and 0x84 are decoded; any other type returns an empty string. The
		// low six bits choose the name, so 0x43 and 0x03 both give " SYNCH".
		if (abyPLFrameType == (byte) 0x84 || abyPLFrameType == (byte) 0x80) {
			switch (abyPLCommand & (byte) 0x3F) { // mask the first 2 bits
			case 3:
				szPLCommand = " SYNCH";
				break;
			case 0x06:
				szPLCommand = " BUTTONn";
				break;
			case 0x0D:
				szPLCommand = " LD2BYTE";
				break;
			case 0x12:
				szPLCommand = " LDBMODE";
				break;
			case 0x14:
				szPLCommand = " LOBAT";
				break;
			case 0x17:
				szPLCommand = " PING";
				break;
			case 0x34:
				szPLCommand = " LDDATA1";
				break;
			case 0x38:
				szPLCommand = " LDDATA2";
				break;
			case 0x3A:
				szPLCommand = " LDPAGEn";
				break;
			case 0x3C:
				szPLCommand = " BATOK";
				break;
			default:
				szPLCommand = " Unknown";
			}
		}
		return szPLCommand;
	}

	/**
	 * 
	 * @param byTdSetParCommand
	 * @return
	 */
	public static String getSetParCommand(final byte byTdSetParCommand) {
		// Names the parameter id found at index 8 of a TD_SETPAR request; 0x01 and 0x11 have no
		// named constant here.
		switch (byTdSetParCommand) {
		case PARAM_LED:
			return " FLASHING_LED";
		case 0x01:
			return " PPMPORT";
		case PARAM_SCTMOUT:
			return " SCTMOUT";
		case 0x11:
			return " TRXDRESET";
		default:
			return " Unknown";
		}
	}

	/**
	 * Returns position of the offset where command is positioned in the given
	 * frame.
	 * 
	 * @param byFrameIdentifier
	 * @return
	 */
	private static byte isBrodcast(final byte byFrameIdentifier) {
		// Maps the format byte at index 1 to the shift of the later fields. 1 (one-byte lengths)
		// gives 0, 2 (two-byte length at indices 2 and 3) gives 1, and anything else gives -1 so
		// that callers skip the read.
		if (byFrameIdentifier == 0x01) {
			return 0;
		} else if (byFrameIdentifier == 0x02) {
			return 1;
		} else {
			return -1;
		}
	}

	public static String getFrameType(final byte[] yframe) {
		// Treats the frame as a response, so the parameter, TRIRPL and PL details are left out.
		return getFrameType(yframe, false);
	}

	/**
	 * 
	 * @param yframe
	 * @param isRequest
	 *            - If isRequest == true then the given frame is request form
	 *            PC, otherwise its a response from IRPBS.
	 * @return
	 */
	private static String getFrameType(final byte[] yframe, final boolean isRequest) {

		// The command byte is at index 4 for short frames and 5 for long ones. The checks run in
		// sequence without else, so a later match overwrites an earlier one. With an unknown
		// format byte the command stays 0, which matches none of these constants, so only the
		// fixed-index checks further down can still apply.
		String sFrameDescription = "Unknown Command";
		byte bySpecificFrameType = 0;
		final byte offsetFrameFormat = isBrodcast(yframe[1]);
		try {
			if (offsetFrameFormat != -1) {
				bySpecificFrameType = yframe[4 + offsetFrameFormat];
			}
			if (bySpecificFrameType == TD_GETPAR) {
				sFrameDescription = "--TD_GetPar--";
			}
			if (bySpecificFrameType == TD_SETPAR) {
				sFrameDescription = "--TD_SetPar--";
				if (isRequest) {
					sFrameDescription += getSetParCommand(yframe[8 + offsetFrameFormat]);
				}
			}
			if (bySpecificFrameType == TD_WRMEM) {
				sFrameDescription = "--TD_WRMEM--";
			}
			if (bySpecificFrameType == TD_FILLMEM) {
				sFrameDescription = "--TD_FILLMEM--";
			}
			if (bySpecificFrameType == TD_GO) {
				sFrameDescription = "--TD_GO--";
			}
			if (bySpecificFrameType == TD_TRIRPL) {
				sFrameDescription = "--TD_TRIRPL--";
				if (isRequest) {
					// In a short request, index 8 is the mask/tag byte and index 11 the first data
					// byte. Index 16 is the sixth data byte, hence the length check; long frames
					// shift all three by one.
					sFrameDescription += getTRIRPLCommand(yframe[8 + offsetFrameFormat]);

					if (yframe.length > 16) {
						sFrameDescription += getPLCommand(yframe[11 + offsetFrameFormat], yframe[16 + offsetFrameFormat]);
					}

				}
			}
			if (bySpecificFrameType == TD_IRTXMASK) {
				sFrameDescription = "--TD_IRTXMASK--";
			}
			if (bySpecificFrameType == TD_IRRXMASK) {
				sFrameDescription = "--TD_IRRXMASK--";
			}
			if (bySpecificFrameType == TD_PACKET) {
				sFrameDescription = "--TD_PACKET--";
			}
			if (bySpecificFrameType == TD_IMAGE) {
				sFrameDescription = "--TD_IMAGE--";
			}
			if (bySpecificFrameType == TD_SWITCHENV) {
				sFrameDescription = "--TD_SWITCHENV--";
			}
			// This branch and the transceiver-parameter branch read fixed indices 4 and 9, the
			// short-format positions, whatever the format byte. Index 9 is the byte after the
			// transceiver address; values not listed leave the text ending in " : ".
			if (yframe[4] == TD_TRXLOCCMD || yframe[4] == TD_TRXLOCCMD2) {
				sFrameDescription = "--TD_TRXLOCCMD : ";
				if (yframe[4] == TD_TRXLOCCMD2) {
					sFrameDescription = "--TD_TRXLOCCMD2 : ";
				}
				if (yframe[9] == 15) {
					sFrameDescription += "TRX_ACTIVATE_COMMANDID--";
				}
				if (yframe[9] == 14) {
					sFrameDescription += "TRX_ASSIGN_COMMANDID--";
				}
				if (yframe[9] == 8) {
					sFrameDescription += "TRX_CALCSUM_COMMANDID--";
				}
				if (yframe[9] == 18) {
					sFrameDescription += "TRX_DEBUG_COMMANDID--";
				}
				if (yframe[9] == 7) {
					sFrameDescription += "TRX_FILLMEM_COMMANDID--";
				}
				if (yframe[9] == 11) {
					sFrameDescription += "TRX_FILTFRAME_COMMANDID--";
				}
				if (yframe[9] == 2) {
					sFrameDescription += "TRX_FRAME_COMMANDID--";
				}
				if (yframe[9] == 1) {
					sFrameDescription += "TRX_GETPARAM_COMMANDID--";
				}
				if (yframe[9] == 9) {
					sFrameDescription += "TRX_GO_COMMANDID--";
				}
				if (yframe[9] == 17) {
					sFrameDescription += "TRX_HWID2_COMMANDID--";
				}
				if (yframe[9] == 12) {
					sFrameDescription += "TRX_LOOPBACK_COMMANDID--";
				}
				if (yframe[9] == 19) {
					sFrameDescription += "TRX_NRFRAME_COMMANDID--";
				}
				if (yframe[9] == 16) {
					sFrameDescription += "TRX_PING_COMMANDID--";
				}
				if (yframe[9] == 10) {
					sFrameDescription += "TRX_RAMTEST_COMMANDID--";
				}
				if (yframe[9] == 6) {
					sFrameDescription += "TRX_READMEM_COMMANDID--";
				}
				if (yframe[9] == 13) {
					sFrameDescription += "TRX_RXMASK_COMMANDID--";
				}
				if (yframe[9] == 0) {
					sFrameDescription += "TRX_SETPARAM_COMMANDID--";
				}
				if (yframe[9] == 4) {
					sFrameDescription += "TRX_TXMASK_COMMANDID--";
				}
				if (yframe[9] == 5) {
					sFrameDescription += "TRX_WRITEMEM_COMMANDID--";
				}
			}
			// Index 9 holds the parameter id in both frames, and ids missing from trxParamMap give
			// "Unknown ParamId". Example: 0x12 gives "--TD_GETTRXPAR : TRXPAR_STATUS".
			if (yframe[4] == TD_GETTRXPAR || yframe[4] == TD_SETTRXPAR) {
				sFrameDescription = "--TD_GETTRXPAR : ";
				if (yframe[4] == TD_SETTRXPAR) {
					sFrameDescription = "--TD_SETTRXPAR : ";
				}
				if (trxParamMap.get(yframe[9]) != null) {
					sFrameDescription += trxParamMap.get(yframe[9]);
				} else {
					sFrameDescription += "Unknown ParamId";
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
            // Frames too short for a read end up here; the method still returns the text built
            // before the failing read.
            log.debug("D14253 : frame buffer is not legal ", e);
		}
		return sFrameDescription;
	}

	/**
	 * Keyed by boxed Byte, so byte lookups autobox to match. Filled once by the static block below
	 * and only read afterwards.
	 */
	private static final HashMap<Byte, String> trxParamMap = new HashMap<Byte, String>();
	static {
		trxParamMap.put((byte) 0x02, "TRXPAR_LEDS");
		trxParamMap.put((byte) 0x03, "TRXPAR_SWID");
		trxParamMap.put((byte) 0x05, "TRXPAR_HWID");
		trxParamMap.put((byte) 0x07, "TRXPAR_TYPE");
		trxParamMap.put((byte) 0x09, "TRXPAR_RXTXCTL");
		trxParamMap.put((byte) 0x0B, "TRXPAR_TESTMODE");
		trxParamMap.put((byte) 0x0C, "TRXPAR_PROT");
		trxParamMap.put((byte) 0x0D, "TRXPAR_CMD");
		trxParamMap.put((byte) 0x0F, "TRXPAR_THRESH");
		trxParamMap.put((byte) 0x11, "TRXPAR_IQOFFSET");
		trxParamMap.put((byte) 0x12, "TRXPAR_STATUS");
		trxParamMap.put((byte) 0x13, "TRXPAR_TRSHMULT");
		trxParamMap.put((byte) 0x14, "TRXPAR_STAT1");
		trxParamMap.put((byte) 0x15, "TRXPAR_STAT2");
		trxParamMap.put((byte) 0x16, "TRXPAR_STAT3");
		trxParamMap.put((byte) 0x17, "TRXPAR_STAT4");
		trxParamMap.put((byte) 0x18, "TRXPAR_STAT5");
		trxParamMap.put((byte) 0x19, "TRXPAR_STAT6");
		trxParamMap.put((byte) 0x1A, "TRXPAR_STAT7A");
		trxParamMap.put((byte) 0x1B, "TRXPAR_STAT7B");
		trxParamMap.put((byte) 0x1C, "TRXPAR_STAT8");
		trxParamMap.put((byte) 0x1D, "TRXPAR_STAT9");
		trxParamMap.put((byte) 0x1E, "TRXPAR_STAT10");
		trxParamMap.put((byte) 0x1F, "TRXPAR_STAT11");
		trxParamMap.put((byte) 0x20, "TRXPAR_STAT12A");
		trxParamMap.put((byte) 0x21, "TRXPAR_STAT12B");
		trxParamMap.put((byte) 0x22, "TRXPAR_DELAY");
		trxParamMap.put((byte) 0x23, "TRXPAR_DEBUG");
		trxParamMap.put((byte) 0x24, "TRXPAR_LEDCHAIN");
		trxParamMap.put((byte) 0x25, "TRXPAR_HWSTATUS");
		trxParamMap.put((byte) 0x26, "TRXPAR_PWRMIN");
		trxParamMap.put((byte) 0x41, "TRXPAR_RXDATA");
		trxParamMap.put((byte) 0x43, "TRXPAR_NDLEV");
		trxParamMap.put((byte) 0x27, "TRXPAR_DDSVAL");
		trxParamMap.put((byte) 0x28, "TRXPAR_PWMVAL");
		trxParamMap.put((byte) 0x29, "TRXPAR_IRDUTYVAL");
		trxParamMap.put((byte) 0x2A, "TRXPAR_DCOFFSET");
		trxParamMap.put((byte) 0x2B, "TRXPAR_DISPLAY");
		trxParamMap.put((byte) 0x31, "TRXPAR_CORRECTIONTABLEON");
		trxParamMap.put((byte) 0x2C, "TRXPAR_PLDVERSION");
	}

	/**
	 * this method to be used to sending commands to transceivers.
	 * 
	 * @param plFrame
	 *            :- m_data frame to be sent to transceiver.
	 * @param tagId
	 * @return
	 */
	public static byte[] getTD_TRIRPLCommandLongFormat(final byte[] plFrame, final TagId tagId) {
		// Long format: byte 1 is 2 and both lengths are two bytes, so the command moves to index
		// 5, the frame id to 6, the tag to 9 and the data to 12. For 5 data bytes the frame is 19
		// bytes, with 14 in indices 2-3 (index 4 through the end marker) and 8 in indices 7-8.
		final int nLength = plFrame.length;
		final byte[] byFrame = new byte[nLength + 14];
		byFrame[0] = 2;
		byFrame[1] = 2;
		byte[] byLengthAsByteArray = ByteCharConvUtil.getTwoBytesLength(plFrame.length + 9);
		byFrame[2] = byLengthAsByteArray[0];
		byFrame[3] = byLengthAsByteArray[1];
		byFrame[4] = (byte) 0x2;
		byFrame[5] = TD_TRIRPL;
		byFrame[6] = (byte) 0x0;
		byLengthAsByteArray = ByteCharConvUtil.getTwoBytesLength(plFrame.length + 3);
		byFrame[7] = byLengthAsByteArray[0];
		byFrame[8] = byLengthAsByteArray[1];
		// The tag always gets the 0x80 bit through getMCMITagID; this format takes no mask
		// argument.
		byFrame[9] = getMCMITagID(tagId.getTagId());
		// Same bit count as getPLBitLength, encoded through ByteCharConvUtil.
		final int plDataLength = (plFrame.length) * 8;
		final byte[] plLength = ByteCharConvUtil.getTwoBytesLength(plDataLength);
		byFrame[10] = plLength[0];
		byFrame[11] = plLength[1];
		System.arraycopy(plFrame, 0, byFrame, 12, nLength);
		byFrame[byFrame.length - 2] = 3;
		byFrame[byFrame.length - 1] = byChecksum;
		return byFrame;
	}

	public static byte[] getTD_IMAGECommand(final byte imageType, final byte imageID, final int imageLength, final int crc) {
		// Fixed 19-byte frame: 14 in indices 2-3 counts indices 4 to 17. After a zero at index 6,
		// indices 7-8 hold 8, the payload length (type, id, 4-byte length, 2-byte CRC). The frame
		// ends with 3 and a zero checksum.
		final byte[] td_image = new byte[19];
		int index = 0;
		td_image[index++] = 2;
		td_image[index++] = 2;
		System.arraycopy(ByteCharConvUtil.getTwoBytesLength(14), 0, td_image, index, 2);
		index += 2;
		td_image[index++] = 2;
		td_image[index++] = TD_IMAGE;
		td_image[index++] = 0x0;
		td_image[index++] = 0x0;
		td_image[index++] = 0x8;

		td_image[index++] = imageType;
		td_image[index++] = imageID;

		System.arraycopy(ByteCharConvUtil.convertToByteArray(imageLength, 4), 0, td_image, index, 4);
		index += 4;
		System.arraycopy(ByteCharConvUtil.convertToByteArray(crc, 2), 0, td_image, index, 2);
		index += 2;

		td_image[index++] = 3;
		td_image[index++] = 0x0;

		return td_image;
	}

	public static byte[] getTD_PACKETCommand(final byte packetNumber, final byte imageID, final byte[] package_data) {
		// The payload is the packet number, the image id, a two-byte data length and the data, so
		// indices 7-8 hold 4 + m and indices 2-3 hold 10 + m. For 100 data bytes the frame is 115
		// bytes, with 110 and 104.
		final byte[] td_packet = new byte[13 + package_data.length + 2];
		int index = 0;
		td_packet[index++] = 2;
		td_packet[index++] = 2;
		System.arraycopy(ByteCharConvUtil.getTwoBytesLength(10 + package_data.length), 0, td_packet, index, 2);
		index += 2;
		td_packet[index++] = 2;
		td_packet[index++] = TD_PACKET;
		td_packet[index++] = 0;
		System.arraycopy(ByteCharConvUtil.convertToByteArray(4 + package_data.length, 2), 0, td_packet, index, 2);
		index += 2;
		td_packet[index++] = packetNumber;
		td_packet[index++] = imageID;
		System.arraycopy(ByteCharConvUtil.convertToByteArray(package_data.length, 2), 0, td_packet, index, 2);
		index += 2;
		System.arraycopy(package_data, 0, td_packet, index, package_data.length);
		index += package_data.length;

		td_packet[index++] = 3;
		td_packet[index++] = 0x0;

		return td_packet;
	}

	/**
	 * Switch secondary boot loader
	 * 
	 * @return
	 */
	public static byte[] getTD_SWITCHENVCommand() {
		// 6 in indices 2-3 counts indices 4 to 9. Indices 7-8 are a zero payload length, so the
		// command carries no payload.
		final byte[] td_packet = new byte[11];
		td_packet[0] = 2;
		td_packet[1] = 2;
		System.arraycopy(ByteCharConvUtil.getTwoBytesLength(6), 0, td_packet, 2, 2);
		td_packet[4] = 2;
		td_packet[5] = TD_SWITCHENV;
		td_packet[6] = 0x0;
		td_packet[7] = 0x0;
		td_packet[8] = 0x0;
		td_packet[9] = 3;
		td_packet[10] = 0x0;

		return td_packet;
	}

	/**
	 * Get appropriate TagId for MCMI protocol
	 * 
	 * @param byTagID
	 * @return tag ID with appropriate bit set to signify its MCMI start stop
	 *         tag.
	 */
	private static byte getMCMITagID(final byte byTagID) {
		// Sets the top bit: tag 0x05 becomes 0x85, which getTRIRPLCommand decodes as MCMI when bit
		// 0x40 of the tag is clear.
		byte mcmiIndicatorByte = (byte) 0x80;
		return (byte) (mcmiIndicatorByte | byTagID);
	}

}
