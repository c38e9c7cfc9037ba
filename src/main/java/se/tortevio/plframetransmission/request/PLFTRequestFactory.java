/*
 * Static creators that build a PLFTRequest and then attach matching request data through setData.
 * The data depends on the purpose: driver-specific data for normal requests, broadcast data for a
 * given subcell, and roam data seeded from stored roaming state. Requests are constructed first
 * because each data object takes the request in its constructor. getPLFTRequestPing instead hands
 * request creation to a ROAMING command.
 */
package se.tortevio.plframetransmission.request;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.entity.PLRoamInfoEntity;
import se.tortevio.plframetransmission.PLFTDBManager;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.RoamingCommandRequestGeneration;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

public final class PLFTRequestFactory {

	private static final Logger log = LogManager.getLogger(PLFTRequestFactory.class);

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private PLFTRequestFactory(){}

	/**
	 * Creates a transmission request for the subcell of the given PLRequest.
	 */
	public static PLFTRequest createTransmissionRequest(PLRequest plRequest, int minimumTransmitInterval) {
		return createTransmissionRequest(plRequest, null, minimumTransmitInterval);
	}
	
	public static PLFTRequest createTransmissionRequest(PLRequest plRequest, ViewInfo viewInfo, int minimumTransmitInterval) {
		Subcell subcell = plRequest.getSubcell();
		// A PLRequest without a subcell is rejected rather than given a default subcell.
		if (subcell == null) {
			log.error("L67400 : {} Internal error, subcell should be handled by PLLifeCycleController, fix and rebuild.", plRequest.getBarcode());
			throw new IllegalArgumentException("Internal error, subcell should be handled by PLLifeCycleController");
		}
		return createPLFTRequestInternal(plRequest, viewInfo, subcell, minimumTransmitInterval);
	}

	public static PLFTRequest createBroadCastTransmissionRequest(Subcell subcell, PLRequest plRequest, int minimumTransmitInterval) {
		// Broadcast requests carry no view info and use the caller's subcell instead of the
		// PLRequest's.
		PLFTRequest plftRequest = new PLFTRequest(plRequest, null,subcell, minimumTransmitInterval);
		PLFTRequestDataBroadcast broadRequest = new PLFTRequestDataBroadcast(plftRequest);
		plftRequest.setData(broadRequest);
		return plftRequest;
	}

	public static PLFTRequest createTransmissionRequestForRoaming(PricerLabel pricerLabel, PLRequest plRequest, int minimumTransmitInterval) {
		// Roaming starts from the label's home subcell.
		return createRoamingRequest(pricerLabel.getBarcode(), plRequest, pricerLabel.getHomeSubcell(), minimumTransmitInterval);
	}

	private static PLFTRequest createPLFTRequestInternal(PLRequest plRequest, ViewInfo viewInfo, Subcell subcell, int minimumTransmitInterval) {
		PLFTRequest plftRequest = new PLFTRequest(plRequest, viewInfo, subcell, minimumTransmitInterval);
		PLFTRequestData data = getPLFTRequestData(plftRequest, plRequest.getDriver());
		plftRequest.setData(data);
		return plftRequest;
	}
	
	/**
	 * Creates a transmission request for the given subcell. AUDIT_HEAVY and CHECKBATTERY requests
	 * do not support a specified protocol and are created the regular way.
	 */
	public static PLFTRequest createPLFTRequest(PLRequest plRequest, ViewInfo viewInfo, Subcell subcell, int minimumTransmitInterval) {
		// The general path below runs the same steps as createPLFTRequestInternal, so these two
		// types differ only in the debug log they produce.
		if (plRequest.isOfType(PLRequestType.AUDIT_HEAVY)) {
			log.debug("L67464 : {} Specifying protocol not supported for AUDIT_HEAVY.", plRequest.getBarcode());
			return createPLFTRequestInternal(plRequest, viewInfo, subcell, minimumTransmitInterval);
		}
		if (plRequest.isOfType(PLRequestType.CHECKBATTERY)) {
			log.debug("L67465 : {} Specifying protocol not supported for CHECKBATTERY.", plRequest.getBarcode());
			return createPLFTRequestInternal(plRequest, viewInfo, subcell, minimumTransmitInterval);
		}

		PLFTRequest plftRequest = new PLFTRequest(plRequest, viewInfo, subcell, minimumTransmitInterval);
		PLFTRequestData data = getPLFTRequestData(plftRequest, plRequest.getDriver());
		plftRequest.setData(data);
		return plftRequest;
	}
	
	/*
	 * Picks the data type from the driver's features; POSTER drivers get no data object.
	 */
	private static PLFTRequestData getPLFTRequestData(PLFTRequest plftRequest, EslDriverType driverType) {
		
		// Order matters: a driver with both MCMI and DM gets DMMCMI data, DM takes precedence over
		// POSTER, and a driver with none of the three gets D1 data.
		if (driverType.hasFeature(EslFeature.MCMI, plftRequest.getBarcode())) {
			return new PLFTRequestDataDMMCMI(plftRequest);
		} else if (driverType.hasFeature(EslFeature.DM, plftRequest.getBarcode())) {
			return new PLFTRequestDataDM(plftRequest);
		} else if (driverType.hasFeature(EslFeature.POSTER, plftRequest.getBarcode())) {
			// Callers pass this null straight to setData without checking it.
			return null;
		} else  {
			return new PLFTRequestDataD1(plftRequest);
		}
	}

	/* 
	 * Uses stored roaming data for the roam stage when present, otherwise starts at level 1, sweep 1, now.
	 */
	private static PLFTRequest createRoamingRequest(ValidESLBarcode barcode, PLRequest plRequest, Subcell subcell, int minimumTransmitInterval) {

		PLRoamInfoEntity roamingData = PLFTDBManager.getSingleton().getRoamingData(barcode);
		int roamlevel = 1;
		int roamSweep = 1;
		Timestamp enteredRoaming = new Timestamp(System.currentTimeMillis());
		if(roamingData != null) {
			roamlevel = roamingData.getRoamLevel();
			roamSweep = roamingData.getRoamSweep();
			// A new Timestamp is built from the stored time, so the roam stage does not hold the
			// entity's own time object.
			enteredRoaming = new Timestamp(roamingData.getTimeEnterdRoaming().getTime());
		} 
	
		PLFTRequest plftRequest = new PLFTRequest(plRequest, null, subcell, minimumTransmitInterval);
		PLFTRequestData plftRequestIRRoam = getDataGeneratorForRoam(plftRequest);
		plftRequest.setData(plftRequestIRRoam);
		((PLFTRequestDataRoam)plftRequestIRRoam).setRoamStage(RoamLevel.getRoamLevel(roamlevel), roamSweep, enteredRoaming);
		return plftRequest;
	}

	private static PLFTRequestData getDataGeneratorForRoam(PLFTRequest plftRequest){
		return new PLFTRequestDataRoam(plftRequest);
	}

	public static PLFTRequest getPLFTRequestPing(PricerLabel pricerLabel, CommonServices commonServices,PLRequest plRequest ) throws ESLFailStateException, DoneProcessNextException {
		Command cmd = CommandFactory.create(pricerLabel.getBarcode(), PLRequestType.ROAMING, pricerLabel, plRequest, null,commonServices);

		// Only a command that implements RoamingCommandRequestGeneration can build the ping
		// request; any other command fails the ESL with ESLFailStateException.
		if (cmd instanceof RoamingCommandRequestGeneration) {
			return ((RoamingCommandRequestGeneration)cmd).generatePingPLFTRequest(plRequest);
		} 
		log.warn("L67363 : {} Internal error, unexpected command support, failing esl", plRequest.getBarcode());
		throw new ESLFailStateException("Internal error, unexpected command support, failing esl");
	}



}
