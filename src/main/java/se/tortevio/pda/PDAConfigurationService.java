/*
 * PDA configuration API: stores a RemotePDAConfig and reports a cache version string.
 */
package se.tortevio.pda;

import se.tortevio.Remote.RemotePDAConfig;

public interface PDAConfigurationService {

	void updatePDAConfig(RemotePDAConfig remotePDAConfig);

	String getCacheVersion();
}
