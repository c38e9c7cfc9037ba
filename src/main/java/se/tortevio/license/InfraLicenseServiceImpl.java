/*
 * Keeps the number of working base stations within the licensed count. On init, and on each
 * license or base-station change, it marks every base station supported. If there are more than
 * the license allows, it marks the surplus unsupported, stops their subcells and raises one server
 * alert, which it clears once the count fits. NumState holds the counts last applied.
 */
package se.tortevio.license;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("InfraLicenseService")
public class InfraLicenseServiceImpl implements InfraLicenseService {

	private static final Logger log = LogManager.getLogger(InfraLicenseServiceImpl.class);
	
	@Autowired private LicenseServiceInternal licenseService;
	@Autowired private SubcellServiceInternal subcellService;
	@Autowired private InfrastructureServiceInternal infraService;
	@Autowired private ServerAlertServiceInternal serverAlertService;

	@Autowired
	private TransmissionScheduler transmissionScheduler;

	
	/**
	 * Id of the raised license alert, or null; this keeps the alert from being added twice and
	 * lets it be removed later.
	 */
	private Long alertId = null;
	
	@Override
	public void init() {
		long licensedNumOfBS = licenseService.getFeatureValue(LicenseFeature.FEATURE_BASE_STATIONS);
		final Set<Basestation> allBS = new TreeSet<Basestation>(infraService.getAllBasestations());
		adjustBSStates(licensedNumOfBS, allBS);
		infraService.regsiterAddRemoveCallback(this);
		// Registers the bean taken from the application context rather than this, so notifications
		// reach the Spring-managed bean where @Async applies.
		licenseService.addListener(PricerApplicationContextHolder.getBean(InfraLicenseService.class));
	}

	
	
	@Override
	@Async
	public synchronized void licenseChanged() {
		long licensedNumOfBS = licenseService.getFeatureValue(LicenseFeature.FEATURE_BASE_STATIONS);
		final Set<Basestation> allBS = new TreeSet<Basestation>(infraService.getAllBasestations());
		// Does nothing unless the base station count or the licensed number changed since the last
		// adjustment. The subcell service's lock is held for the whole adjustment and released
		// even if it throws.
		if(state.numBS != allBS.size() || state.numLic != licensedNumOfBS) {
			subcellService.lock();
			try {
				adjustBSStates(licensedNumOfBS, allBS);
			} finally {
				subcellService.unlock();
			}
		}
	}

	private static class NumState {
		long numBS;
		long numLic;
	}
	
	private NumState state = new NumState();
	
	private void adjustBSStates(long licensedNumOfBS, Set<Basestation> allBS) {
		allBS.stream()
		.filter(bs -> !bs.isSupportedByLicense())
		.forEach(bs -> {
			bs.setSupportedByLicense(true);
			if(subcellService.containsSubcell(bs))
				transmissionScheduler.subcellStateChanged(subcellService);
		});
		
		state.numBS = allBS.size();
		state.numLic = licensedNumOfBS;
		if(state.numBS <= state.numLic) {
			if(alertId != null) {
				serverAlertService.removeAlert(alertId);
				alertId = null;
			}
		} else {
			log.warn("L44446 : More Basestations than supported by license. License: {}, existing: {}. Disabling unsupported.", state.numLic, state.numBS);
			if(alertId == null) {
				alertId = serverAlertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.License, false, "alert.message.license.not.all.bs.supported"));
			}
			long numToRemove = state.numBS - state.numLic;
			
			// With at least one license, the back-office subcell's base station is removed from
			// this local copy, so it is never disabled. With no license, every station is
			// disabled.
			if(state.numLic  > 0) {
				Subcell backOfficeSubcell = subcellService.getBackOfficeSubcell();
				if(backOfficeSubcell != null) {
					allBS.remove(backOfficeSubcell.getBasestation());
				}
			}
			
			// Surplus stations are taken from the front of the set's sorted order. Example: 5
			// stations and a license for 3 disable the first 2, skipping the back-office one.
			final Iterator<Basestation> iter = allBS.iterator();
			while(numToRemove-- > 0) {
				Basestation bs = iter.next();
				bs.setSupportedByLicense(false);
				// Only the first subcell is stopped and reported to the scheduler, but every
				// subcell of the station gets forceNack.
				subcellService.getAllSubcells(bs).stream().findFirst().ifPresent(s -> {
					transmissionScheduler.guaranteeSubcellNotTransmitting(s);
					transmissionScheduler.subcellStateChanged(subcellService);
				});
				log.debug("L44448 : Basestation {} not supported by license.", bs.getName());
				subcellService.getAllSubcells(bs).forEach(s -> s.forceNack());
			}
		}
	}

	@Override
	public void changeNumBasestations() {
		licenseChanged();
	}

	
}
