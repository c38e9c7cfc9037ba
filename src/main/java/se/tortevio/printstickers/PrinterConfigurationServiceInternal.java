/*
 * Extends the public printer configuration service with host-based lookup of model settings and
 * subcell, model selection from a host's list, and removal of one model from all hosts.
 */
package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.serverapi.ec.ConfigId;

public interface PrinterConfigurationServiceInternal extends PrinterConfigurationService {
	List<PrintModelConfiguration> getHostNameSetting(String hostName);

	String getHostNameSubcell(String hostName);

	PrintModelConfiguration getPrintModel(List<PrintModelConfiguration> hostSetting, ESLModel model);

	void removeEslModel(ConfigId modelId);
}
