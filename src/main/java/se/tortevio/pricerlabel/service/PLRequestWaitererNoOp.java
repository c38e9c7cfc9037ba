/*
 * Does nothing: ignores each waited id, never reports head-of-queue roaming, and returns null
 * subcells.
 */
package se.tortevio.pricerlabel.service;

public class PLRequestWaitererNoOp implements PLRequestWaiterer {

	@Override
	public void addWaitForNextId(Long requestId) {}

	@Override
	public boolean roamAtHeadOfQueue() {
		return false;
	}
	@Override
	public String getSubcells() {
		return null;
	}
}
