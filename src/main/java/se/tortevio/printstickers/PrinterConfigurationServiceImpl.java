/*
 * Stores and looks up sticker printer settings per host, where each host configuration holds a
 * list of print model configurations persisted through the host and model DAOs. A requesting host
 * is matched against stored host names, and each stored name is also resolved through DNS. When
 * nothing matches, the configuration stored under the default host name is used. Model selection
 * falls back in steps: first the host's own entry for the model, then the default host's entry for
 * that model, then the default host's entry flagged as default model. Saving replaces the whole
 * stored configuration rather than merging into it.
 */
package se.tortevio.printstickers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.dao.PrintHostConfigurationDAO;
import se.tortevio.jpa.dao.PrintModelConfigurationDAO;
import se.tortevio.jpa.dao.StickerSizeDAO;
import se.tortevio.jpa.entity.StickerSize;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;

@Service("PrinterConfigurationService")
public class PrinterConfigurationServiceImpl implements PrinterConfigurationServiceInternal {
    private static final Logger log = LogManager.getLogger(PrinterConfigurationServiceImpl.class);

    /**
     * Host name of the fallback configuration; getHostConfiguration compares it
     * case-insensitively.
     */
    final
	String DEFAULT_HOST = "default";

	private PrintHostConfigurationDAO hostDao;
	private PrintModelConfigurationDAO modelDao;
	private StickerSizeDAO stickerSizeDao;

	@Autowired
	public PrinterConfigurationServiceImpl(
			PrintHostConfigurationDAO hostDao,
			PrintModelConfigurationDAO modelDao,
			StickerSizeDAO stickerSizeDao) {
		this.hostDao = hostDao;
		this.modelDao = modelDao;
		this.stickerSizeDao = stickerSizeDao;
	}

	@Override
	@Transactional(readOnly = true)
	public List<? extends PrintHostConfiguration> getPrinterConfiguration() {
		return hostDao.getAll();
	}

	@Override
	@Transactional
	public void savePrinterConfiguration(
            List<? extends PrintHostConfiguration> printerConfiguration) {

        // The ESL configuration service is fetched from the application context on every call
        // rather than injected.
        ESLConfigurationServiceInternal configService= PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);
        List<ESLModel> lstModels=configService.getAllModels();
        boolean modelWithOverlayExist = false;
        for (ESLModel eslModel: lstModels)
        {
            if (configService.modelHasOverlay(eslModel.getId()))
            {
                modelWithOverlayExist = true;
                break;
            }
        }

        // When no ESL model has an overlay, the call returns without storing anything and without
        // raising an error.
        if (!modelWithOverlayExist)
            return;

        try {
			// delete existing configuration
			modelDao.deleteAll();
			hostDao.deleteAll();
			for (PrintHostConfiguration p : printerConfiguration) {
				// The copy constructor must give entity-typed model configurations, because the
				// loop below casts them; a failing cast ends up in the catch.
				se.tortevio.jpa.entity.PrintHostConfiguration e = new se.tortevio.jpa.entity.PrintHostConfiguration(
						p);
				// The host is persisted before its models so that they can point at it.
				hostDao.persist(e, false);
                for (PrintModelConfiguration pmc : e
                        .getPrintModelConfigurations()) {
                    ((se.tortevio.jpa.entity.PrintModelConfiguration) pmc).setPrintHostConfiguration(e);
                    ((se.tortevio.jpa.entity.PrintModelConfiguration) pmc).setStickerSize(new StickerSize(pmc.getStickerSize()));
                    modelDao.persist((se.tortevio.jpa.entity.PrintModelConfiguration) pmc, false);
                }
            }
		} catch (Exception e) {
            // Any failure is rethrown unchecked, so Spring rolls back the whole transaction, the
            // deletes included.
            log.debug("D70103 : Printer configuration save failed", e);
            throw new RuntimeException("Printer configuration save failed", e);
		}
	}

    @Override
    @Transactional(readOnly = true)
	public List<PrintModelConfiguration> getHostNameSetting(String hostName) {
		// if the host name is "" or local host use the default host. if no configuration exists for it return the default
		if (hostName.isEmpty() || hostName.equals("127.0.0.1") || hostName.equals("0:0:0:0:0:0:0:1"))
			hostName = DEFAULT_HOST;

		// A null result means no host entry matched; a matched host with an empty model list is
		// returned as is.
		List<PrintModelConfiguration> lstHostConfig = getPrintHostConfiguration(hostName);
		if (lstHostConfig != null)
			return lstHostConfig;
        log.debug("D90072 : could not find configuration for host: " + hostName);
		// This can still be null when no default host configuration is stored.
		return getPrintHostConfiguration(DEFAULT_HOST);
	}

	private List<PrintModelConfiguration> getPrintHostConfiguration(String hostName) {
		PrintHostConfiguration hostConfiguration = getHostConfiguration(hostName);
		if (hostConfiguration != null)
			return (List<PrintModelConfiguration>) hostConfiguration.getPrintModelConfigurations();
		return null;
	}

    @Override
    @Transactional(readOnly = true)
	public String getHostNameSubcell(String hostName) {
		// Unlike getHostNameSetting, loopback and default names give null here instead of falling
		// back, and the IPv6 loopback is not special-cased.
		if (hostName == null || hostName.isEmpty() || hostName.equals("127.0.0.1") || hostName.equals(DEFAULT_HOST))
			return null;

		String hostAddr = hostName;
		try { 
			InetAddress ia;
			// The name is turned into its textual address before matching; if the lookup fails,
			// the raw name is matched instead.
			ia = InetAddress.getByName(hostName);
            hostAddr = ia.getHostAddress();
		} catch (UnknownHostException ex) {
            log.warn("W52174 : Host lookup failed for host: " + hostName, ex);
		}
		
		PrintHostConfiguration hostConfiguration = getHostConfiguration(hostAddr);
		if (hostConfiguration != null)
			return hostConfiguration.getSubcell();
		return null;
	}

    @Override
    @Transactional(readOnly = true)
	public PrintModelConfiguration getPrintModel(
			List<PrintModelConfiguration> lstPrintModelConf, ESLModel model) {
		// check the model is legal
		if (model == null || model.getId() == null) {
            log.debug("D90068 : model is not legal will be replaced with defualt");
			return getDefaultPrintModel();
		}
		// search the model in the host's list
		try {
			// A null list throws here and is caught, so the search moves on to the default host.
			for (PrintModelConfiguration printModel : lstPrintModelConf) {
				if (printModel.getModel() == model.getId().getId())
					return printModel;
			}
		} catch (Exception e) {
            log.error("E90024 : problem in getting print Model configuration", e);
		}
		// if couldn't find the model in the list for the host (should not happen), look for
		// it in the default host configuration
        log.debug("D90069 : could not find model " + model.getName() + "for the requested host");
		// Falls back to the default host's entry for the same model id.
		return getModelfromDefault(model.getId());
	}

    @Override
    @Transactional(readOnly = true)
	public PrintModelConfiguration getDefaultPrintModel() {
        // The result is the first entry flagged as default model; it is null if there is no
        // default host or no flagged entry.
        List<PrintModelConfiguration> lstPrintModel =  getDefaultHostConfiguration();
		if(lstPrintModel==null)
			return null;

		// go one by one and searches for the deafult printModel
        for(PrintModelConfiguration printModel: lstPrintModel)
        {
			if (printModel.isDefaultModel())
				return printModel;
		}
		return null;
	}

    @Override
    public ESLModel getDefaultPrintEslModel(){
        PrintModelConfiguration printModel = getDefaultPrintModel();
        if (printModel==null)
            return null;
        // The stored numeric model id is wrapped in a ConfigId and resolved back to an ESLModel.
        return  PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class).getModel(new ConfigId(printModel.getModel()));
    }

    @Override
    public List<PrintModelConfiguration> getDefaultHostConfiguration() {
        List<? extends PrintHostConfiguration> lstPrinterCofig = getPrinterConfiguration();
		// All hosts are reloaded on each call, and the first host named "default" in any letter
		// case wins.
		for (PrintHostConfiguration phc : lstPrinterCofig) {
			if (phc.getHostname().equalsIgnoreCase("default"))
				return ((se.tortevio.jpa.entity.PrintHostConfiguration) phc).getPrintModelConfigurations();
		}
		log.warn("W90035 : print setting is not completed");
		return null;
	}

	private PrintModelConfiguration getModelfromDefault(ConfigId modelId) {
        // search the model in the default host's list
		try {
            List<PrintModelConfiguration> lstDefaultHostConf = getDefaultHostConfiguration();
            // Without a default host the list is null and the loop throws; the catch then leads to
            // getDefaultPrintModel, which also returns null.
            for(PrintModelConfiguration printModel: lstDefaultHostConf)
            {
				if (printModel.getModel() == modelId.getId())
					return printModel;
			}
		} catch (Exception e) {
            log.error("E90034 : problem in getting print Model configuration from default host", e);
		}

		// Last resort: the default-flagged model, so a model missing from every list still gets a
		// configuration if one is flagged.
		return getDefaultPrintModel();
	}

    @Override
    @Transactional(readOnly = true)
	public List<String> getPrinterNames() {
		List<String> printerNames = new ArrayList<String>();

		// Asks the JVM's print system for printers that accept Printable jobs; the null attribute
		// set adds no filter, and the result is empty when there are none.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		for (PrintService prService : services) {
			printerNames.add(prService.getName());
		}
		return printerNames;
	}
	
	/**
	 * Linear scan where the first match wins. An entry matches by exact name in any letter case,
	 * or, unless it is the default entry, when its name resolves to an address or host name equal
	 * to hostAddr. Each non-default entry costs a DNS lookup.
	 */
	private PrintHostConfiguration getHostConfiguration(String hostAddr) {
		PrintHostConfiguration hostConfiguration = null;
		List<? extends PrintHostConfiguration> printHostConfigurations = getPrinterConfiguration();
        // if the host was found return it if not stop the search
        for (PrintHostConfiguration phc : printHostConfigurations) {
			if (phc.getHostname().equalsIgnoreCase(hostAddr)) {
				hostConfiguration = phc;
				break;
			} // check also if this is default host. if so go over to the next IP
			else if (DEFAULT_HOST.equalsIgnoreCase(phc.getHostname())) {
				continue;
			}
			// gets the host address from the host name and look for it there
			InetAddress ia2;
			try {
				ia2 = InetAddress.getByName(phc.getHostname());
				// For example, a stored name that resolves to the same dotted address as the
				// requester matches here, even though the strings differ.
				if (ia2.getHostAddress().equals(hostAddr)) {
					hostConfiguration = phc;
					break;
				}
				if (ia2.getHostName().equals(hostAddr)) {
					hostConfiguration = phc;
					break;
				}
			} catch (UnknownHostException ex) {
                // Stored names that cannot be resolved are logged and skipped, so one bad entry
                // does not stop the search.
                log.warn("W52175 : Host lookup failed for host: " + phc.getHostname()
						, ex);
				continue;
			}
		}
		return hostConfiguration;
	}

    @Override
    @Transactional
    public void removeEslModel(ConfigId modelId)
    {
        // Entries for the model are removed from every host except those flagged as default model,
        // and the whole list is saved again through the delete-and-reinsert path. That path
        // returns early when no model has an overlay, so in that case the removal is not stored.
        List<? extends PrintHostConfiguration> hostConfigurations = getPrinterConfiguration();
        for (PrintHostConfiguration hostConfiguration : hostConfigurations)
        {
            Iterator<? extends PrintModelConfiguration> it = hostConfiguration.getPrintModelConfigurations().iterator();
            while (it.hasNext())
            {
                PrintModelConfiguration pmc = it.next();
                if (!pmc.isDefaultModel() && pmc.getModel()==modelId.getId())
                    it.remove();
            }
        }
        savePrinterConfiguration(hostConfigurations);

    }

    @Override
    @Transactional(readOnly = true)
    public List<StickerSize> getAllStickerSizes(){
        // Returns every stored sticker size; host configurations do not filter it.
        return stickerSizeDao.getAll();
    }

}
