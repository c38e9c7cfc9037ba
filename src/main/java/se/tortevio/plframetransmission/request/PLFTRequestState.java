/*
 * Transmission states: READY and TRANSMITTING still need transmission work and accept responses,
 * while TRANSMITTED and TIMED_OUT need no further transmission work and reject responses.
 */
package se.tortevio.plframetransmission.request;

public enum PLFTRequestState {
	READY,
	TRANSMITTING,
	TRANSMITTED,
	TIMED_OUT;

	public boolean needsFurtherTransmissionProcessing() {
		if(this==READY || this== TRANSMITTING) {
			return true;
		}
		return false;
	}

	public boolean processResponse() {
		if(this==TRANSMITTING || this==READY) {
			return true;
		}
		return false;
	}
}
