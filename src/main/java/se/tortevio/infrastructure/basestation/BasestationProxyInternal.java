/*
 * Adds to BasestationProxy the startup initialize step and the boot and reboot calls that take a
 * loaded Basestation entity.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.jpa.entity.infra.Basestation;

public interface BasestationProxyInternal extends BasestationProxy {

	public void bootBasestation(Basestation bs);
	public void initialize() throws InitializationException;
	public String rebootBasestation(Basestation basestation);
	
}
