/*
 * Runs a timed job that switches electronic labels to chosen info views as their base page, then
 * puts them back afterwards. getExtraParameters offers one choice per model of every product that
 * has a DM-display label type. Each choice maps view ids to view names. executeJob reads each
 * chosen view id and finds the labels for that view. It stores them under the scheduled job id
 * through ShowViewDMInfoService, sets the view as their base page, and then sleeps for the
 * duration. safeCleanup reads back the labels stored for that job id, returns them to their active
 * price page and deletes the stored records.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.job.SchedulableJob;
import se.tortevio.jpa.entity.ShowViewDMInfo;
import se.tortevio.jpa.services.ShowViewDMInfoService;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;

@Component("ShowViewDM")
public class ShowViewDM extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(ShowViewDM.class);
	@Autowired
	private PricerLabelServiceInternal	pricerLabelService;
	@Autowired
	private ShowViewDMInfoService	showViewDMInfoService;
	@Autowired
	private ESLConfigurationServiceInternal	eslConfigurationService;
	
	@Override
	public boolean hasDuration() {
		return true;
	}
	
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		List<RemoteSchedulableJob.ExtraParameter> rv = new ArrayList<>();
		
		for(ESLProduct eslProduct : getAllESLProducts()) {
			// A product counts as DM if any of its connected label types has the DM display type;
			// the loop stops at the first match.
			boolean isDmEsl = false;
			for(ESLType eslType: eslProduct.getConnectedEslTypesImmutable()) {
				if (eslType.getDriverType().getDisplayType() == EslDisplayType.DM) {
					isDmEsl = true;
					break;
				}
			}
			if (isDmEsl) {
				for(ESLModel eslModel : eslProduct.getAllModels()) {
					// The insertion order keeps the views in configuration order. Each key is the
					// view id as text, which executeJob parses back with Integer.parseInt.
					Map<String, String> values = new LinkedHashMap<>();
					for(ESLView eslView : eslModel.getInfoViews()) {
						values.put(eslView.getId().toString(), eslView.getName());
					}
					rv.add(new RemoteSchedulableJob.ExtraParameter(eslModel.getName(), false, values));
				}
			}
		}
		
		return rv;
	}
	
	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		// Only the values, which are view ids, are used; the keys (model names) are ignored. A
		// value that is not numeric throws NumberFormatException out of this method.
		for(Map.Entry<String, String> parameter : extraParameters.entrySet()) {
			ConfigId eslViewId = new ConfigId(Integer.parseInt(parameter.getValue()));
			
			List<ValidESLBarcode> esls = pricerLabelService.getESLsFromViewId(eslViewId);
			log.debug("D70162 : Found " + esls.size() + " labels to perform ShowViewDM job on");
			// A view with no labels is skipped, so nothing is recorded for it and no base page is
			// set.
			if (esls.size() == 0) {
				continue;
			}
			
			ESLView infoView = eslConfigurationService.getView(eslViewId);
			try {
				// The list the service returns replaces the one found above, and only that list
				// gets the new base page. close runs even when the insert throws.
				esls = showViewDMInfoService.addAllIfNotExist(scheduledJobId, infoView.getConfigRegister(), esls);
			} finally {
				showViewDMInfoService.close();
			}
			
			pricerLabelService.setBasePage(eslViewId, esls);
		}
		
		try {
			// The sleep keeps the job running for its duration, for example 30 minutes gives 30 *
			// 60 * 1000 = 1,800,000 ms.
			Thread.sleep(durationInMinutes * 60 * 1000);
		} catch (InterruptedException e) {
			log.error("E70175 : Sleep failed", e);
			return ExecuteJobStatus.FAILED;
		}
		
		return ExecuteJobStatus.OK;
	}
	
	@Override
	public boolean safeCleanup(int scheduledJobId, Map<String, String> extraParameters) {
		List<ValidESLBarcode> esls = new ArrayList<>();
		
		// Cleanup depends on the records that executeJob stored under the same scheduledJobId;
		// extraParameters is not used here.
		List<ShowViewDMInfo> showViewDMInfos = showViewDMInfoService.getAll(scheduledJobId);
		for(ShowViewDMInfo showViewDMInfo : showViewDMInfos) {
			esls.add(pricerLabelService.getBarcode(showViewDMInfo.getPlId()));
		}
		
		pricerLabelService.setBasePageToActivePricePage(esls);
		
		try {
			showViewDMInfoService.delete(esls, true);
		} finally {
			showViewDMInfoService.close();
		}
		
		// Returns true whenever no exception escapes; service exceptions propagate to the caller.
		return true;
	}
	
	private Collection<ESLProduct> getAllESLProducts() {
		try {
			// If the configuration cannot be loaded, an empty collection is returned, so
			// getExtraParameters offers no parameters instead of throwing.
			return eslConfigurationService.getFullConfig().getCiToESLProduct().values();
		} catch (Exception e) {
			log.error("E70185 : Failed to get ESLConfig for job ShowViewDM", e);
			return Collections.<ESLProduct>emptyList();
		}
	}
}
