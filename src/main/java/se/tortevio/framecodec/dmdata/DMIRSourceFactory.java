/*
 * Builds a DM command source from the bytes an IRBytesProvider supplies.
 */
package se.tortevio.framecodec.dmdata;

import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;

public interface DMIRSourceFactory {

	public IRSource<DMIRCommand> create(IRBytesProvider data);
	
}
