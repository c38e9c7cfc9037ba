/*
 * Picks the frame generator for a label. Labels with the MCMI feature get DMMCMIFrameGenerator,
 * and all others get DMFrameGenerator, which also receives the system parameters. Each call builds
 * a new generator.
 */
package se.tortevio.pricerlabel.dm;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.pricerlabel.PricerLabel;

/**
 * Frame generation factory, based on type
 */
public final class FrameGeneratorFactory {

	// Utility class
	private FrameGeneratorFactory() {
	}

	public static FrameGenerator getFrameGenerator(final PricerLabel pricerLabel, final CommonServices commonServices) {
		if (pricerLabel.hasEslFeature(EslFeature.MCMI)) {
			return new DMMCMIFrameGenerator(pricerLabel, commonServices.getDevCap(), commonServices.getConfigService());
		}
		return new DMFrameGenerator(pricerLabel, commonServices.getDevCap(), commonServices.getConfigService(), commonServices.getSystemParameter());
	}
}
