/*
 * Abstract contract between the IR transmission engine and what it sends. Subclasses produce
 * frames, wait for and accept responses, and say whether they hold transmission. The base keeps
 * the optional PL frame and the acknowledgement flag.
 */
package se.tortevio.infrastructure.basestation.ir;

import se.tortevio.infrastructure.basestation.ir.commands.BSCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.FrameGenerationFailure;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;

/**
 * Base of everything the IR transmission engine queues for a basestation: a PL frame
 * transmission, a single basestation command or a chain of them. Each gives one or more
 * {@link IRFrame}s and takes the responses to them.
 */
public abstract class IRCommand {

	/** The PL frame this command transmits, null for basestation commands. */
	protected Frame plframe;

	/**
	 * Starts true; it is protected so subclasses can clear it.
	 */
	protected boolean ackTobeReceived = true;

	protected IRCommand(Frame plframe) {
		this.plframe = plframe;
	}

	public abstract IRFrame getFrame();

	public abstract boolean hasMoreFrames();

	public abstract boolean isTransmissionHoldMode();

	public abstract void waitForResponse() throws FrameGenerationFailure, InfrastructureFailure;

	public abstract void setResponse(byte[] frame) throws BadResponseException;

	public abstract String getName();

	public Frame getPLFrame() {
		return plframe;
	}

	public boolean hasPLFrame() {
		return plframe != null;
	}

	public boolean isAckTobeReceived() {
		return ackTobeReceived;
	}

	public boolean isBSCommandChain() {
		return this instanceof BSCommandChain;
	}

	/**
	 * Casts without checking, so call it only after isBSCommandChain returned true, or a
	 * ClassCastException follows.
	 */
	public BSCommandChain getBSCommandChain() {
		return (BSCommandChain) this;
	}
}
