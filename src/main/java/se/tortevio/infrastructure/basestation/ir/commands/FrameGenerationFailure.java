/*
 * Checked exception thrown by waitForResponse when waiting is interrupted, keeping the interrupt
 * as its cause.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public class FrameGenerationFailure extends Exception {

	private static final long serialVersionUID = 1L;

	public FrameGenerationFailure(String msg) {
		super(msg);
	}

	public FrameGenerationFailure(String msg, Exception e) {
		super(msg, e);
	}
}
