/*
 * Parses a fixed-layout IR frame in which byte 0 selects the command, bytes 1 to 9 hold the
 * fields, and the last two bytes hold a CRC. The parsing constructor reads the frame once from the
 * given provider. It checks that the frame's command is the one the caller expects and that the
 * frame is long enough, fills the final fields, and rejects the frame if its stored CRC differs
 * from the one computed by CRCCalcalcator. The other constructor builds an instance straight from
 * field values with no validation.
 */
package se.tortevio.framecodec.data;

import java.util.Arrays;

import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.framecodec.IRSource;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

public abstract class IRBase extends IRBytesProvider implements IRSource<IRCommand>{

	private final IRCommand irCmd;
	private final byte pr;
	private final int id;
	private final byte cmd;
	private final byte len;
	private final short xField;
	
	public IRBase(IRCommand irCmd, byte pr, int id, byte cmd, byte len, short xField, short crc) {
		super();
		this.irCmd = irCmd;
		this.pr = pr;
		this.id = id;
		this.cmd = cmd;
		this.len = len;
		this.xField = xField;
	}

	public IRBase(IRBytesProvider data, IRCommand intendedDMC) {
		byte[] irData = data.getIRData(null);

		if (irData == null) {
			throw new IllegalArgumentException("Unable to parse command, ir data null.");
		}
		
		if (irData.length < 1) {
			throw new IllegalArgumentException(
					"Unable to parse command, ir data length smaller than command requirements. Expected <"
							+ intendedDMC.getMinSize() + ">, actual <" + irData.length + ">.");
		}
		
		// The command comes from the low six bits of byte 0, so the top two bits of that byte are
		// ignored when choosing the command.
		this.irCmd = IRCommand.getDMIRCommand((byte)(irData[0] & 0x3F));
		// Compared by identity, so a frame whose masked byte 0 maps to any other IRCommand, or to
		// null, is rejected before the size check that depends on the command.
		if (this.irCmd != intendedDMC) {
			throw new IllegalArgumentException("Wrong parser used, trying to use " + intendedDMC + "parser for data for: " + irCmd);
		}
				
		// The reads below touch indices up to 9 and the final two bytes, so they rely on this
		// minimum-size check having passed.
		if (irData.length < getCommand().getMinSize())
			throw new IllegalArgumentException(
					"Unable to parse command, ir data length smaller than command requirements. Expected <"
							+ getCommand().getMinSize() + ">, actual <" + irData.length + ">.");
		
		this.pr = irData[1];
		// Bytes 2 to 5 are copied out and converted to the int, and later bytes 8 and 9 to the
		// short; both conversions pass the flag true.
		this.id = Utils.convertByteArrayToInt(Arrays.copyOfRange(irData, 2, 6), true);
		this.cmd = irData[6];
		this.len = irData[7];
		this.xField = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 8, 10), true);
		
		// The CRC sits in the last two bytes wherever the frame ends, not at a fixed offset. For
		// example, a 14-byte frame keeps it in bytes 12 and 13, and 12 is passed to the calculator
		// with the frame.
		final short crcFromData = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, irData.length - 2, irData.length), true);
		final short crcCalculated = Utils.convertByteArrayToShort(CRCCalcalcator.calc(irData, (irData.length - 2)), true);
		// The fields are already assigned when this throws, but the exception means no instance
		// reaches the caller.
		if (crcFromData != crcCalculated) {
			throw new IllegalArgumentException(
					"Illegal IR data, the CRC in the ir data <" + crcFromData + "> does not match what can be calculated <" + crcCalculated + ">");
		}
		
	}

	public IRCommand getIRCommand() {
		return this.irCmd;
	}
	
	public static byte[] getIRData(IRCommand cmd, Boolean paddedFrames, PaddedLengthProvider pl) {
		return null;
	}
	
	@Override
	public String toString() {
		return "IRBase [irCmd=" + irCmd + "]";
	}
	
}
