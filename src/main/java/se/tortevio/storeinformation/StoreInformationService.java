/*
 * Public contract for saving store information; the call returns a StoreInformation entity.
 */
package se.tortevio.storeinformation;

import se.tortevio.jpa.entity.storeinformation.StoreInformation;

public interface StoreInformationService {

	StoreInformation saveStoreInformation(StoreInformation storeInformation);
}
