/*
 * Declares three operations whose behaviour is left to each implementation.
 */
package se.tortevio.pricerlabel.service;

public interface PLRequestWaiterer {

	void addWaitForNextId(Long requestId);
	boolean roamAtHeadOfQueue();
	String getSubcells();
}
