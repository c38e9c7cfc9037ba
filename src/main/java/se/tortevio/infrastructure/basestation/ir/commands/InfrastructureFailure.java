/*
 * Checked exception for infrastructure failures. IRTransmissionCmd throws it when the response
 * wait times out.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public class InfrastructureFailure extends Exception {

	private static final long serialVersionUID = 1L;

	public InfrastructureFailure(String error) {
		super(error);
	} // end constructor

	public InfrastructureFailure(String message, Exception e) {
		super(message, e);
	} // end constructor
} // end class
