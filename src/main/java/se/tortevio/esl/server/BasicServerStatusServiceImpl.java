package se.tortevio.esl.server;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.BasicServerStatus;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.status.StatusReportDetail;

/**
 * Builds a BasicServerStatus on each call without caching, so counts reflect the services at call
 * time. Base stations without an IR transmission engine count toward base station totals but add
 * no transceivers.
 */
@Service("BasicServerStatusService")
public class BasicServerStatusServiceImpl implements BasicServerStatusService {

	private InfrastructureServiceInternal infrastructureService;
	private ESLSubsetServiceInternal eslSubsetService;
	private StatusReportDetail statusReportDetail;

	@Autowired
	public BasicServerStatusServiceImpl(InfrastructureServiceInternal infrastructureService, ESLSubsetServiceInternal eslSubsetService,
			StatusReportDetail statusReportDetail) {
		this.infrastructureService = infrastructureService;
		this.eslSubsetService = eslSubsetService;
		this.statusReportDetail = statusReportDetail;
	}

	/*
	 * Calculation of the Basic Status Information
	 */
	@Override
	public BasicServerStatus getBasicServerStatus() {
		// number of base stations in error
		int totalNumErrorBasestations = 0;
		// number of transceivers of all basestations
		int totalNumTranceivers = 0;
		// number of transceivers of all basestation in error
		int totalNumErrorTranceivers = 0;

		// get collection of basestations
		Collection<Basestation> bsMap = infrastructureService.getAllBasestations();
		// number of base stations
		int totalNumBasestations = bsMap.size();

		// iterate over all base station
		for (Basestation bs : bsMap) {
			// if base station is in error
			if (bs.getState().isNotReady()) {
				// increase counter for error base stations
				totalNumErrorBasestations++;
			}
			// Only check this if the basestation has an IR transmission engine
			if (bs.getIRTransmissionEngine() != null) {
				// add size of transceiver list of the base station
				totalNumTranceivers += bs.getIRTransmissionEngine().getTransceivers().size();
				// iterate over all transceivers of the current base station
				for (Transceiver trx : bs.getIRTransmissionEngine().getTransceivers()) {
					// a transceiver that is not in the state APPLICATION counts as failing
					if (trx.getState() != TransceiverState.APPLICATION) {
						// Any state other than APPLICATION counts as an error. Each transceiver
						// added to the total is checked once here, while the allocated count from
						// statusReportDetail is read separately.
						totalNumErrorTranceivers++;
					}
				}
			}
		}
		// get number of allocated transceivers
		int totalAllocatedNumTranceivers = statusReportDetail.getAllocatedTrxCount();

		// get number of ESLs
		int totalNumESLs = getNoOfESLs(ESLSubset.ALL_LINKED);
		// get number of ESLs in waiting for update
		int totalNumESLsInWaitingForUpdate = getNoOfESLs(ESLSubset.WAITING_FOR_UPDATE);
		// get number of ESLs in roaming
		int totalNumESLsInRoaming = getNoOfESLs(ESLSubset.ROAMING);
		// get number of ESLs marked as low battery
		int totalNumESLsWithLowBattery = getNoOfESLs(ESLSubset.LOW_BATTERY);

		// create return object and set values
		return new BasicServerStatus(totalNumBasestations, totalNumErrorBasestations, totalNumTranceivers, totalNumErrorTranceivers, totalAllocatedNumTranceivers,
				totalNumESLs, totalNumESLsInWaitingForUpdate, totalNumESLsInRoaming, totalNumESLsWithLowBattery);
	}

	/*
	 * return number of ESLs of the given ESL-Subset
	 */
	private int getNoOfESLs(ESLSubset subset) {
		// Each subset is queried with its own call, so the four ESL counts are not read together
		// and may come from different moments.
		return eslSubsetService.getNof(subset);
	}
}
