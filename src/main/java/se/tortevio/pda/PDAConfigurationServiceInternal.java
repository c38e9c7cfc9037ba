/*
 * Extends the PDA configuration API with reading the current RemotePDAConfig.
 */
package se.tortevio.pda;

import se.tortevio.Remote.RemotePDAConfig;

public interface PDAConfigurationServiceInternal extends PDAConfigurationService {

	RemotePDAConfig getPDAConfig();
}
