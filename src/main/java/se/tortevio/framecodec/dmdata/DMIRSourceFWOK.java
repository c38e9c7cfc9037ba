/*
 * Fixes the command to FW_OK and leaves the firmware revision, read from a byte provider or given
 * as a short, to DMIRSourceFWBase.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

/**
 * The FW_OK command with the firmware revision.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceFWOK extends DMIRSourceFWBase {

	public DMIRSourceFWOK(IRBytesProvider data) {
		super(data, DMIRCommand.FW_OK);
	}

	public DMIRSourceFWOK(short fwrev) {
		super(fwrev, DMIRCommand.FW_OK);
	}

}
