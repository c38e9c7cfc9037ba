/*
 * Holds the PLFTDataGenerator for one PLFTRequest and guards it with a private lock, so setting,
 * executing and querying the generator do not interleave. prepareForTransmission runs the
 * generator for a basestation type. It then drops the generator when the request has neither a
 * fallback protocol nor arbitrary data generation. haveDataToTransmit asks the generator while one
 * is held and otherwise falls back to the PLFTRequestData given to the constructor. Diagnostics
 * report the generator's class name and the lock's identity hash.
 */
package se.tortevio.plframetransmission.request;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;

public class PLFTDataGeneratorHandlerHelper implements DataGeneratorHandling {
	private static final Logger log = LogManager.getLogger(PLFTDataGeneratorHandlerHelper.class);
		
	/**
	 * Null before a generator is set and after it is released. Reads in prepareForTransmission,
	 * setDataGenerator and haveDataToTransmit happen under dataGenLock; getDataGenerator and
	 * generateDiagnosticsInfo read it without the lock.
	 */
	private PLFTDataGenerator dataGenerator;
	private final Object dataGenLock = new Object();
	private final PLFTRequest plftRequest;
	private final PLFTRequestData requestData;

	public PLFTDataGeneratorHandlerHelper(PLFTRequest plftRequest, PLFTRequestData requestData) {
		this.plftRequest = plftRequest;
		this.requestData = requestData;		
	}

	/* (non-Javadoc)
	 * @see se.tortevio.plframetransmission.request.DataGeneratorHandling#prepareForTransmission(se.tortevio.basesupport.pojo.infrastructure.BasestationTypes)
	 */
	@Override
	public void prepareForTransmission(BasestationTypes bsType) {
		synchronized (dataGenLock) {
			if (dataGenerator != null) {
				log.debug("L65984 : {} PLFTRequest generating data for transmission.",
						plftRequest.getPlRequest().getBarcode());
				// Runs while the lock is held, so a concurrent setDataGenerator or
				// haveDataToTransmit waits until the generator has finished executing.
				dataGenerator.execute(bsType);
				if (!plftRequest.getPlRequest().hasFallbackProtocol() && !plftRequest.isUsesArbitraryDataGeneration()) {
					/* Without a fallback protocol and without arbitrary data generation the data generator
					 * is not needed again, so the reference to it is released.
					 */
					log.debug("L65985 : {} PLFTRequest has no futher need for datagenerator.",
							plftRequest.getPlRequest().getBarcode());
					dataGenerator = null;
				}
			} else {
				log.debug("L65983 : {} PLFTRequest no datagenerator, preparation caused no changes.",
						plftRequest.getPlRequest().getBarcode());
			}
		}
	}

	/* (non-Javadoc)
	 * @see se.tortevio.plframetransmission.request.DataGeneratorHandling#setDataGenerator(se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator)
	 */
	@Override
	public void setDataGenerator(PLFTDataGenerator dataGenerator) {
		synchronized (dataGenLock) {
			this.dataGenerator = dataGenerator;
		}
	}

	/* (non-Javadoc)
	 * @see se.tortevio.plframetransmission.request.DataGeneratorHandling#haveDataToTransmit()
	 */
	@Override
	public boolean haveDataToTransmit() {
		synchronized (dataGenLock) {
			/* While a data generator is present it decides whether there is data;
			 * otherwise the already loaded data is checked.
			 */
			if (dataGenerator != null) {
				return dataGenerator.haveDataToTransmitt();
			}
		}
		// Reached only after the lock is released, because requestData is final and is not guarded
		// by dataGenLock.
		return requestData.haveLoadedDataToTransmit();
	}

	public DiagnosticsInfoDataGenerator generateDiagnosticsInfo() {
		try {
			// An empty class string means no generator was held at the moment of the read; the
			// read is not locked, so it can race a concurrent set or release.
			return new DiagnosticsInfoDataGenerator(dataGenerator != null ? dataGenerator.getClass().toString() : "",
					System.identityHashCode(dataGenLock));
		} catch (RuntimeException ex) {
			return new DiagnosticsInfoDataGenerator(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	@Override
	public PLFTDataGenerator getDataGenerator() {
		// Unsynchronized read, which returns null once prepareForTransmission has released the
		// generator.
		return dataGenerator;
	}	
	
	
}
