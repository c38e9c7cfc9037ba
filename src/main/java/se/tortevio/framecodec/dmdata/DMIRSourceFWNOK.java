/*
 * Fixes the command to FW_NOK and leaves the firmware revision, taken from a byte provider or a
 * given short, to DMIRSourceFWBase.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

/**
 * The FW_NOK command with the firmware revision.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceFWNOK extends DMIRSourceFWBase {

	public DMIRSourceFWNOK(IRBytesProvider data) {
		super(data, DMIRCommand.FW_NOK);
	}

	public DMIRSourceFWNOK(short fwrev) {
		super(fwrev, DMIRCommand.FW_NOK);
	}

}
