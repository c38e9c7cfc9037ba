/*
 * Checked exception signalling a basestation connection failure, declared by
 * CommunicationPort.connect and reconnect.
 */
package se.tortevio.infrastructure.basestation;

public class BsConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public BsConnectionException(String msg) {
		super(msg);
	}

	public BsConnectionException(String msg, Exception e) {
		super(msg, e);
	}
}
