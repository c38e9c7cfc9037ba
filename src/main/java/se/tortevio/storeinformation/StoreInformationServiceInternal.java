/*
 * Adds internal reads: the current store information, a business hours check taking start and end
 * offsets, and a check that business hours exist.
 */
package se.tortevio.storeinformation;

import se.tortevio.jpa.entity.storeinformation.StoreInformation;

public interface StoreInformationServiceInternal extends StoreInformationService {

	StoreInformation getStoreInformation();

	boolean isWithinBusinessHours(int fromOffset, int toOffset);

	boolean verifyBusinessHoursCreated();
}
