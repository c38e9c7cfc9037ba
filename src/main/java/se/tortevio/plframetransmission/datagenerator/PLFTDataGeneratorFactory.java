/*
 * Static factory that picks a concrete data generator for each kind of transmission from the
 * label's features. Most methods branch on SEGMENT (D1 generators) versus DM, or on MCMI. Some
 * reject unsupported combinations with IllegalArgumentException. The image, set base page and
 * broadcast set base page methods always return DM generators, and all arguments are passed
 * through unchanged.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

public class PLFTDataGeneratorFactory {
	private static final Logger log = LogManager.getLogger(PLFTDataGeneratorFactory.class);

	/**
	 * The private constructor leaves only the static methods for use.
	 */
	private PLFTDataGeneratorFactory() { }
	
	/**
	 * MCMI is checked before SEGMENT, so an MCMI label is rejected even if it also has SEGMENT.
	 * The warning is logged before the throw.
	 */
	public static  PLFTDataGenerator getSNACTransmissionGenerator(PLFTRequest plftRequest, int oldAccess, int newAccess, boolean setForAsic) {
		if (plftRequest.hasEslFeature(EslFeature.MCMI)) {
			log.warn("L67311 : {} Internal error: Trying to get SNAC for a MCMI ESL.", plftRequest.getPlRequest().getBarcode());
			throw new IllegalArgumentException("Trying to get SNAC for a MCMI ESL.");
		}
		if (plftRequest.hasEslFeature(EslFeature.SEGMENT)) {
			return new PLFTDataGeneratorD1SNAC(plftRequest, oldAccess, newAccess);
		} else {
			return new PLFTDataGeneratorDMSNAC(plftRequest, oldAccess, newAccess, setForAsic);
		}
	}

	public static PLFTDataGenerator getImageTransmissionGenerator(Supplier<Set<Byte>> usedRegs, ESLView view,
			int updateRegister, int keycode, boolean refreshDisplayAfterUpdate, ImageTransmissionInfo trsInfo,
			PLFTRequest plftRequest, PricerLabel dmPricerLabel, boolean flashLed, boolean forceLedOff,
			boolean sendSetBasePage, boolean strongLed) {
		return new PLFTDataGeneratorDMImage(usedRegs, view, updateRegister, keycode, refreshDisplayAfterUpdate,
				trsInfo, plftRequest, dmPricerLabel, flashLed, forceLedOff, sendSetBasePage, strongLed);
	}

	/**
	 * FLASHING_LED is required; otherwise the call throws with the driver type in the message.
	 * SEGMENT labels get the D1 generator, and others get the DM one, which also takes the
	 * used-register supplier.
	 */
	public static PLFTDataGenerator getLEDKeepAliveSetupTransmissionGenerator(PLFTRequest plftRequest,
			short accessCodeForTransmission, Supplier<Set<Byte>> usedRegs) {
		if (plftRequest.hasEslFeature(EslFeature.FLASHING_LED)) {
			if (plftRequest.hasEslFeature(EslFeature.SEGMENT)) {
				return new PLFTDataGeneratorD1LedKeepAliveSetup(plftRequest, accessCodeForTransmission);
			} else {
				return  new PLFTDataGeneratorDMLedKeepAliveSetup(plftRequest, accessCodeForTransmission, usedRegs);
			}
		}
		throw new IllegalArgumentException("LED not supported for type " + plftRequest.getPlRequest().getDriver().getType());
	}

	/**
	 * Same feature rules as the keep-alive setup generator.
	 */
	public static PLFTDataGenerator getLEDTransmissionGenerator(PLFTRequest plftRequest, short accessCodeForTransmission) {
		if (plftRequest.hasEslFeature(EslFeature.FLASHING_LED)) {
			if (plftRequest.hasEslFeature(EslFeature.SEGMENT)) {
				return new PLFTDataGeneratorD1Led(plftRequest, accessCodeForTransmission);
			} else {
				return new PLFTDataGeneratorDMLed(plftRequest, accessCodeForTransmission);
			}
		}
		throw new IllegalArgumentException("LED not supported for type " + plftRequest.getPlRequest().getDriver().getType());
	}

	/**
	 * Only DM labels are supported, and SEGMENT labels throw. The page is passed as a short.
	 */
	public static PLFTDataGenerator getChecksumTransmissionGenerator(PLFTRequest plftRequest, int crc, boolean okCheck, short page) {
		if (plftRequest.hasEslFeature(EslFeature.SEGMENT)) {
			throw new IllegalArgumentException("Segment Not Supported");
		} else {
			return new PLFTDataGeneratorDMCheckSum(plftRequest, crc, okCheck, page);
		}
	}

	/**
	 * Same SEGMENT rejection as the checksum generator.
	 */
	public static PLFTDataGenerator getVerifyLedTransmissionGenerator(PLFTRequest plftRequest, boolean askForLedOKint) {
		if (plftRequest.hasEslFeature(EslFeature.SEGMENT)) {
			throw new IllegalArgumentException("Segment Not Supported");
		} else {
			return new PLFTDataGeneratorDMVerifyLed(plftRequest, askForLedOKint);
		}
	}

	/**
	 * MCMI labels get the MCMI generator. All others share one D1/DM generator, and audit below
	 * follows the same split.
	 */
	public static PLFTDataGenerator getRoamTransmissionGenerator(PLFTRequest plftRequest) {
		if (plftRequest.hasEslFeature(EslFeature.MCMI)) {
			return new PLFTDataGeneratorDMMCMIRoam(plftRequest);
		} else {
			return new PLFTDataGeneratorD1DMRoam(plftRequest);
		}
	}

	public static PLFTDataGenerator getAuditTransmissionGenerator(PLFTRequest plftRequest) {
		if (plftRequest.hasEslFeature(EslFeature.MCMI)) {
			return new PLFTDataGeneratorDMMCMIAudit(plftRequest);
		} else {
			return new PLFTDataGeneratorD1DMAudit(plftRequest);
		}
	}

	/**
	 * Three-way choice with MCMI checked first, so a label with both MCMI and SEGMENT gets the
	 * MCMI generator.
	 */
	public static PLFTDataGenerator getBatteryCheckTransmissionGenerator(PLFTRequest plftRequest, boolean okFrame) {
		if (plftRequest.hasEslFeature(EslFeature.MCMI)) {
			return new PLFTDataGeneratorDMMCMIBatteryCheck(plftRequest, okFrame);
		} else if (plftRequest.hasEslFeature(EslFeature.SEGMENT)) {
			return new PLFTDataGeneratorD1BatteryCheck(plftRequest, okFrame);
		} else {
			return new PLFTDataGeneratorDMBatteryCheck(plftRequest, okFrame);
		}
	}

	/**
	 * No feature check is made, and it always returns the DM generator.
	 */
	public static PLFTDataGenerator getSetBasePageTransmissionGenerator(PLFTRequest plftRequest, int page,
			int keycode, short accessCodeForTransmission, Supplier<Set<Byte>> usedRegisters) {
		return new PLFTDataGeneratorDMSetBasePage(plftRequest, page, keycode, accessCodeForTransmission, usedRegisters);
	}

	/**
	 * See PLFTDataGeneratorDMSetBasePageBroadcast for how useSetBasePage and updateMode shape the
	 * chain.
	 */
	public static PLFTDataGenerator getSetBasePageBroadcastTransmissionGenerator(PLFTRequest plftRequest,
			boolean useSetBasePage, short accessCodeForTransmission, DeviceCapabilityReaderInternal deviceCapabilityReader, ESLConfigurationServiceInternal eslConfigService, boolean updateMode) {
		return new PLFTDataGeneratorDMSetBasePageBroadcast(plftRequest, useSetBasePage,
				accessCodeForTransmission, deviceCapabilityReader, eslConfigService, updateMode);
	}
}
