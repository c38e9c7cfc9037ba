/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package se.tortevio.plframetransmission.exception;

public class PreemptTransmission extends Exception {
	
	private static final long serialVersionUID = 1L;

	public PreemptTransmission(String message) {
         super(message);
    }
}
