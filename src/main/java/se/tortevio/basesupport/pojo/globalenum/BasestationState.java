/*
 * Basestation states, with tests that group them. The groups overlap: UPGRADE_FIRMWARE counts as
 * not ready, yet it is not under the application state.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a basestation. Only IRREADY is ready to transmit to ESLs.
 */
public enum BasestationState {
	NOT_CONNECTED, BOOT, BOOTING, APPLICATION, IRREADY, UPGRADE_FIRMWARE, FAULTY;

	public boolean isNotReady() {
		return this != IRREADY;
	}

	public boolean isFaulty() {
		return this == FAULTY;
	}

	/**
	 * The basestation has not (yet, or any more) reached its application: it is not connected,
	 * booting or faulty.
	 */
	public boolean isUnderApplicationState() {
		// APPLICATION, IRREADY and UPGRADE_FIRMWARE are the only states for which this is false.
		return this == NOT_CONNECTED || this == BOOT || this == BOOTING || this == FAULTY;
	}

	public boolean isFaultyOrNotConnected() {
		return this == FAULTY || this == NOT_CONNECTED;
	}
}
