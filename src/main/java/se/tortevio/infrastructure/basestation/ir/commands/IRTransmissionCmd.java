/*
 * Wraps one PL frame, or raw frame bytes, as a single IR frame. In hold mode, waitForResponse
 * blocks the sending thread on lockCondition until setResponse stamps the frame's responded time
 * and signals. Each wait lasts at most two minutes. Outside hold mode, waitForResponse returns at
 * once and setResponse only forwards the reply to plframe.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.IRCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;

public class IRTransmissionCmd extends IRCommand {

	private static final Logger log = LogManager.getLogger(IRTransmissionCmd.class);
	/**
	 * This is built lazily from plframe in getFrame, or eagerly by the raw-bytes constructor. It
	 * is the frame whose sent and responded stamps hold mode waits on.
	 */
	private IRFrame currentFrame = null;
	private boolean holdmode = false;
	protected ReentrantLock lock = new ReentrantLock();
	
	protected Condition lockCondition = lock.newCondition();

	public IRTransmissionCmd(Frame plframe) {
		super(plframe);
	}

	public IRTransmissionCmd(Frame plframe, boolean holdmode) {
		super(plframe);
		this.holdmode = holdmode;
	}

	public IRTransmissionCmd(byte[] frameData, boolean holdmode) {
		super(null);
		
		this.currentFrame = new IRFrame(null, frameData);
		this.holdmode = holdmode;
	}

	@Override
	public IRFrame getFrame() {
		if(currentFrame == null) {
			// This lazy creation is what switches hasMoreFrames from true to false.
			currentFrame = new IRFrame(null, plframe.getRequestFrameBytes());
		}
		return currentFrame;
	}
	
	@Override
	public boolean hasMoreFrames() {
		// There is at most one frame: this is true before the first getFrame and false after it.
		// It is false from the start for the raw-bytes constructor.
		return currentFrame==null;
	}
	
	@Override
	public boolean isTransmissionHoldMode() {
		return holdmode;
	}

	@Override
	public void waitForResponse() throws FrameGenerationFailure , InfrastructureFailure {
		
		// In hold mode, block until the sent frame has been responded to or the timeout passes
		if(holdmode)
			try {
				
				ReentrantLock pullLock = lock;
				pullLock.lockInterruptibly();
				// The loop only waits if the frame was stamped as sent and has no response yet. A
				// response that arrives first skips the wait, and a spurious wakeup re-checks the
				// condition.
				while (currentFrame.getSent() != null && currentFrame.getResponded()==null) {
					boolean isNoTimeOutElapsed = false;
					long start = 0L;
					if (log.isDebugEnabled()) {
						start = System.currentTimeMillis();
						log.debug("D80183 : " + getName()+" waiting for response...");
					}
					// await returns false when the two minutes pass without a signal, and that is
					// turned into an InfrastructureFailure.
					isNoTimeOutElapsed = lockCondition.await(2, TimeUnit.MINUTES);
					if (log.isDebugEnabled()) {
						log.debug("D80185 : {} id: {} waited for response {} ms", getName(), currentFrame.getId(), System.currentTimeMillis()-start);
					}
					if (!isNoTimeOutElapsed) {
						throw new InfrastructureFailure("response time has passed");
					}					
				}				
			} catch (InterruptedException ex) {
				// An interrupt while locking or waiting is rethrown as FrameGenerationFailure.
				throw new FrameGenerationFailure("Failed waiting for response", ex);
			
			}finally {
				ReentrantLock pullLock = lock;
				// lockInterruptibly can throw before the lock is acquired, so the lock is released
				// only if this thread holds it.
				if (pullLock.isHeldByCurrentThread()) {
					pullLock.unlock();
				}
			}
		
	}

	@Override
	public void setResponse(byte[] frame) throws BadResponseException {
		ReentrantLock localLock = null;
		try {
		
			// Outside hold mode no lock is taken and no responded time is stamped.
			if (!holdmode) {			
				plframe.setResponse(frame);			
			} else {
				lock.lockInterruptibly();
				localLock = lock;
				// The responded time is stamped before the signal, so the woken waiter's loop
				// condition sees it and exits.
				currentFrame.setResponded(System.currentTimeMillis());
				plframe.setResponse(frame);
				lockCondition.signal();
			}
		}catch ( InterruptedException e) {
            
			// If the wait for the lock is interrupted, the reply is logged but not passed to
			// plframe.
			log.error("E80184 : InterruptedException catched : " + e.getMessage(), e);
		}
		catch ( InvalidFrameStateException ex) {
			log.error("E80173 : received InvalidFrameStateException: "+ex.getMessage(), ex);
			// Errors about the frame's state from plframe are rethrown as BadResponseException.
			throw new BadResponseException(ex.getMessage());	
		} finally {
			// localLock is set only after the lock is acquired, so the unlock here runs only when
			// this thread holds it.
			if (localLock != null) {
				localLock.unlock();
			}
		}
	}
	
	@Override
	public String getName() {
		return "IRTransmissionCmd";
	}
	
	public int getFrameId() {
		// Reads byte 5 of the request bytes, which needs a command built with a Frame. Values of
		// 0x80 and above sign-extend, so 0x85 gives -123.
		return plframe.getRequestFrameBytes()[5];
	}
	
	public void setHoldmode(boolean holdmode) {
		this.holdmode = holdmode;
	}
}
