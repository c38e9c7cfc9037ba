/*
 * Base class for a single basestation command that is sent as one IR frame and may wait for an
 * acknowledge. getFrame builds currentFrame, and hasMoreFrames turns false as soon as it exists.
 * The transmitting thread then calls waitForResponse, which blocks on lockCondition while the
 * frame is sent but unanswered. setResponse, called with the reply bytes, stamps the responded
 * time, lets the subclass process the bytes and signals the waiter. After the acknowledge, or
 * without one, an optional post-command sleep follows.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.infrastructure.basestation.ir.IRCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public abstract class BSCommand extends IRCommand {

	private static final Logger log = LogManager.getLogger(BSCommand.class);

	protected Basestation bs = null;
	protected BasestationCommand command = null;
	protected BasestationParams bsParams = null;
	/**
	 * Set by getFrame, or by a subclass constructor. setResponse and waitForResponse read it, and
	 * hasMoreFrames treats null as "frame not yet produced".
	 */
	protected IRFrame currentFrame = null;
	
	/**
	 * Each command has its own lock and condition, so a signal from setResponse reaches only a
	 * thread waiting in this command's waitForResponse.
	 */
	protected ReentrantLock lock = new ReentrantLock(); 
	protected  Condition lockCondition = lock.newCondition();
	
	/**
	 * Stays -1 when the three-argument constructor is used, which means no post-command sleep.
	 */
	private int delay = -1;


	protected BSCommand(Basestation bs, BasestationCommand command,
			BasestationParams bsParams) {
		super(null);

        this.bs = bs;
        this.command = command;
        this.bsParams = bsParams;
	}

	/**
	 * 
	 * @param bs
	 * @param command
	 * @param bsParams
	 * @param ackTobeReceived whether an acknowledge is awaited after the command is sent
	 * @param delay the delay in ms issued after the command is done,
	 * {@code delay < 1} means that no delay will be issued.
	 */
	protected BSCommand(Basestation bs, BasestationCommand command,
			BasestationParams bsParams, boolean ackTobeReceived , int delay) {
		super(null);
		
		this.bs = bs;
        this.command = command;
        this.bsParams = bsParams;
        this.ackTobeReceived = ackTobeReceived;
        this.delay = delay;
	}

	@Override
	public boolean isTransmissionHoldMode() {
		return true;
	}

	@Override
	public void setResponse(byte[] frame) throws BadResponseException {
		try {
			lock.lockInterruptibly();

			// Stamping responded is what ends the loop in waitForResponse. It needs getFrame to
			// have set currentFrame first.
			currentFrame.setResponded(System.currentTimeMillis());

			// Process the response frame
			processResponseFrame(frame);
			// Signalled only after processResponseFrame has run, so the woken waiter sees the
			// processed state. An exception from processing leaves before this line.
			lockCondition.signal();

		} catch (InterruptedException e) {
			log.error("E80163 : InterruptedException caught : {}" ,e.getMessage(), e);
		} finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	public IRFrame getFrame() {
		// TD_GETPAR and TD_GETPAR_STATUS build the frame from bsParams' value, so bsParams must be
		// non-null for them. TD_GO is built without a start address, and any other command must
		// override this method.
		switch (command) {
			case TD_GETPAR:
			case TD_GETPAR_STATUS:
				currentFrame = new IRFrame(this,
						BasestationFrameSpecification.getTD_GETPARCommand(bsParams.getValue()));
				break;
	
			case TD_GO:
				currentFrame = new IRFrame(this,
						BasestationFrameSpecification.getTD_GOCommand(null));
				break;
	
			default:
				throw new IllegalStateException("A BSCommand SHALL override getFrame() if not a TD_GETPAR or  TD_GETPAR_PAR " + command.name());
		}

		return currentFrame;
	}

	/**
	 * Processes the response frame.
	 *
	 * @param frame
	 *            The response frame.
	 * @throws BadResponseException if bad response from BaseStation
	 */
	protected abstract void processResponseFrame(byte[] frame) throws BadResponseException;
	
	public abstract String getName();

	public void waitForResponse() throws FrameGenerationFailure, InfrastructureFailure {
		{
			if (ackTobeReceived) {
				try {
					lock.lockInterruptibly();
					// Waits only while the frame is sent but not yet answered. If the response
					// arrived before the lock was taken, responded is already set and the loop is
					// skipped, so an early signal is not lost.
					while (currentFrame.getSent() != null && currentFrame.getResponded() == null) {
						long start =0;

						if(log.isDebugEnabled()) {
							start = System.currentTimeMillis();
							log.trace("L80161 : {} waiting for response...", getName());
						}

						// await returns false after two minutes without a signal, which becomes
						// InfrastructureFailure. A true return loops back to recheck the sent and
						// responded state.
						boolean isNoTimeOutElapsed = lockCondition.await(2, TimeUnit.MINUTES); // TODO is this 2 min enough?

						if(log.isTraceEnabled())
							log.trace("L80162 : {} waited for response {}ms", getName(), System.currentTimeMillis() - start);

						if(!isNoTimeOutElapsed)
							throw new InfrastructureFailure("response time has passed");
					}
				} catch (InterruptedException ex) {
					throw new FrameGenerationFailure("Failed waiting for response", ex);
				} finally {
					if (lock.isHeldByCurrentThread()) {
						lock.unlock();
					}
				}
				// the post command delay is also issued after a received acknowledge
				if(delay < 1) {
					return;
				}
			}
		}
		// Reached when no ack is awaited, or after an ack when delay is at least 1. For example,
		// delay 500 sleeps 500 ms, while 0 or -1 skips the sleep.
		if(delay >= 1) {
			try {
				log.debug("L80204 : Post command delay for {}ms.", delay);
				Thread.sleep(delay);
			} catch (InterruptedException ex) {
				// An interrupt during the sleep is only logged, and the method returns normally.
				log.warn("L80192 : Received an interrupt when waiting for delay in continuous command, " + ex.getMessage(), ex);
			}
		}
	}



	@Override
	public boolean hasMoreFrames() {
		// True until currentFrame is first set, so each command yields a single frame.
		return currentFrame == null;
	}

	protected int getFrameCommandId(byte[] frame) {
		// Byte 4 in each response frame tells which commands it is a response for
		return frame[4] & 0xFF;
	}

	protected boolean isExpectedFrameCommandId(byte[] frame) {
		// Both sides are masked, so the comparison ignores byte sign.
		return getFrameCommandId(frame) == (command.getValue() & 0xFF);
	}


	protected String getValueFromResponse(byte[] frame) {
		// checking if the length is 0 ? At byte 7 there is the message length
		byte[]hwdIdLengthBytes = new byte[2];
		hwdIdLengthBytes[0] = frame[7];
		hwdIdLengthBytes[1] = frame[8];
		// Bytes 7 and 8 form the text length. The text then starts at index 9, so a length of 5
		// reads indices 9 to 13.
		int hwdIdLength = ByteCharConvUtil.unsignedShortToInt(hwdIdLengthBytes);
		if (hwdIdLength != 0) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < hwdIdLength; i++) {
				sb.append((char)frame[9+i]);
			}

			// Surrounding whitespace is trimmed. A length of 0 yields null rather than an empty
			// string.
			return sb.toString().trim();
		}

		return null;
	}

	public BasestationCommand getCommand() {
		return command;
	}

	public BasestationParams getBsParams() {
		return bsParams;
	}

	public IRFrame getCurrentFrame() {
		return currentFrame;
	}

}
