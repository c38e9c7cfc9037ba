/*
 * Contract for holding a PLFTDataGenerator on a request: set or get the generator, prepare data
 * for a given basestation type, and ask whether any data remains to be transmitted.
 */
package se.tortevio.plframetransmission.request;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;

public interface DataGeneratorHandling {

	public abstract PLFTDataGenerator getDataGenerator();

	public abstract void prepareForTransmission(BasestationTypes bsType);

	public abstract void setDataGenerator(PLFTDataGenerator dataGen);

	public abstract boolean haveDataToTransmit();
}
