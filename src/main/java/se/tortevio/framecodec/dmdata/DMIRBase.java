/*
 * Common base for DM IR commands that keeps the command, validates incoming frames and builds
 * empty outgoing ones. The parsing constructor reads bytes from a provider, maps byte 0 to a
 * DMIRCommand, and rejects data that is null, empty, of another command or shorter than that
 * command's minimum size. Subclasses then read their own fields from the same provider. The Lombok
 * one-argument constructor serves value-built commands, and the static getIRData gives subclasses
 * a zeroed frame with byte 0 set.
 */
package se.tortevio.framecodec.dmdata;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;
import se.tortevio.framecodec.PaddedLengthProvider;

@Data
@EqualsAndHashCode(callSuper=true)
@RequiredArgsConstructor
public abstract class DMIRBase extends IRBytesProvider implements IRSource<DMIRCommand>{

	private final DMIRCommand command;
	
	public DMIRBase(IRBytesProvider data, DMIRCommand intendedDMC) {
		byte[] irData = data.getIRData(null);

		if (irData == null) {
			throw new IllegalArgumentException("Unable to parse command, ir data null.");
		}
		
		if (irData.length < 1) {
			throw new IllegalArgumentException(
					"Unable to parse command, ir data length smaller than command requirements. Expected <"
							+ intendedDMC.getMinSize() + ">, actual <" + irData.length + ">.");
		}
		
		// Unlike the IRBase parser, the whole of byte 0 goes to the lookup, with no bits masked
		// off.
		this.command = DMIRCommand.getDMIRCommand(irData[0]);
		if (this.command != intendedDMC) {
			throw new IllegalArgumentException("Wrong parser used, trying to use " + intendedDMC + "parser for data for: " + command);
		}
		
		if (irData.length < getCommand().getMinSize())
			throw new IllegalArgumentException(
					"Unable to parse command, ir data length smaller than command requirements. Expected <"
							+ getCommand().getMinSize() + ">, actual <" + irData.length + ">.");
	}

	/* Creates an empty frame of the command's size (or the padded size) with the command byte set */
	public static byte[] getIRData(DMIRCommand cmd, Boolean paddedFrames, PaddedLengthProvider pl) {
		// A null flag counts as false, so pl is only read, and may only be null, when padding is
		// requested.
		paddedFrames = (paddedFrames != null) ? paddedFrames : false;
		
		// Padding may enlarge a frame but never shrink it below the command's minimum size.
		if (paddedFrames && pl.getPaddedLength() < cmd.getMinSize()) {
			throw new IllegalArgumentException("Illegal argument combination, you have requested a padded frame, where the frame size is less than the command data size.");
		}
		
		// Example: a minimum size of 3 without padding gives {cmd, 0, 0}, while a padded length of
		// 8 gives cmd followed by seven zeros. The padded length is narrowed to int here.
		byte[] irdata = new byte[(paddedFrames) ? (int)pl.getPaddedLength() : cmd.getMinSize()];
		irdata[0] = cmd.getDmCmd();
		return irdata;
	}

	
}
