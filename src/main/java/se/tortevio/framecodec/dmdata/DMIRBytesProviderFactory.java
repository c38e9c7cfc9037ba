/*
 * Turns a DM command source into an IRBytesProvider that supplies its frame bytes.
 */
package se.tortevio.framecodec.dmdata;

import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.IRSource;

public interface DMIRBytesProviderFactory {

	public IRBytesProvider create(IRSource<DMIRCommand> source);
	
}
