/*
 * Exposes a print host's hostname, subcell and alias together with its print model configurations.
 */
package se.tortevio.commons.web;

import java.util.List;

public interface PrintHostConfiguration {
	
	public String getHostname();
	
	public String getSubcell();
	
	public String getAlias();

	public List<? extends PrintModelConfiguration> getPrintModelConfigurations();
	
	
}
