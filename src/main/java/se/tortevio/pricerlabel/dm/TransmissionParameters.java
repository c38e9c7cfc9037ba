/*
 * Mutable holder of four boolean transmission options, all false initially. Each activate method
 * sets one flag and returns the same instance so calls can be chained, as in new
 * TransmissionParameters().activateForceMinimalTransmission(); no flag can be switched back off.
 */
package se.tortevio.pricerlabel.dm;

public class TransmissionParameters {
	private boolean isTryPartialUpdate;
	private boolean forceMinimalTransmission;
	private boolean forceKeycodeReset;
	private boolean unlinkRequest;

	public TransmissionParameters activateTryPartialUpdate() {
		isTryPartialUpdate = true;
		return this;
	}

	public TransmissionParameters activateForceMinimalTransmission() {
		forceMinimalTransmission = true;
		return this;
	}

	public TransmissionParameters activateForceKeycodeReset() {
		forceKeycodeReset = true;
		return this;
	}

	public TransmissionParameters activateUnlinkRequest() {
		unlinkRequest = true;
		return this;
	}

	public boolean isTryPartialUpdate() {
		return isTryPartialUpdate;
	}

	public boolean isForceMinimalTransmission() {
		return forceMinimalTransmission;
	}

	public boolean isForceKeycodeReset() {
		return forceKeycodeReset;
	}

	public boolean isUnlinkRequest() {
		return unlinkRequest;
	}
}
