package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.IRCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * A {@link BSCommandChain} can include several {@link BSCommand}s
 *
 */
public class BSCommandChain extends IRCommand {

	private static final Logger log = LogManager.getLogger(BSCommandChain.class);

	protected Basestation bs = null;

	private List<BSCommand> commands = null;
	private BSCommand currentCommand = null;

	private ReentrantLock lock = new ReentrantLock();
	private Condition lockCondition = lock.newCondition();

    private CommandChainListener listener = null;
    
	protected BSCommandChain(Basestation bs) {
		super(null);
		this.bs = bs;
		listener = null;
		logChainAdding();
	}

	protected BSCommandChain(Basestation bs, CommandChainListener commandChainListener) {
		super(null);
		this.bs = bs;
		this.listener = commandChainListener;
		logChainAdding();
	}
	
	public String getChainName() {
		return "BSCommandChain";
	}
	
	private void logChainAdding()
	{
		log.debug("L90104 : sending Chain for transmission : {}", getChainName());
	}

	/**
	 * Moves to the next command when none is current or the current one has produced its frame.
	 * Commands are removed as they start, so the list holds only unstarted ones. An empty list
	 * throws.
	 */
	public IRFrame getFrame() {
		if (currentCommand == null || currentCommand.hasMoreFrames() == false) {
			if (commands.isEmpty()) {
				throw new IllegalStateException("Command list is empty which is a illegal state!");
			}
			// Removes from the list in place, so setCommands must be given a mutable list.
			currentCommand = commands.remove(0);
			
			log.debug("L80167 : sending Chain command for transmission : " + currentCommand.getName());
		}

		return currentCommand.getFrame();
	}

	public boolean isTransmissionHoldMode() {
		return currentCommand.isTransmissionHoldMode();
	}

	public String getName() {
		// Before the first getFrame this reports the first queued command, so the list must be set
		// and non-empty.
		if (currentCommand == null) {
			return commands.get(0).getName();
		}

		return currentCommand.getName();
	}

	/**
	 * Responses reach the command only if it awaits an acknowledge. The listener fires once
	 * nothing is left, including when the basestation turns faulty. The answered frame is kept,
	 * because once it has its response the transmitter may already send the next (last) frame,
	 * whose own response must come first.
	 */
	public void setResponse(byte[] frame) throws BadResponseException {
		IRFrame answered = currentCommand.getCurrentFrame();
		if(currentCommand.isAckTobeReceived())
			currentCommand.setResponse(frame);

		if (answered == currentCommand.getCurrentFrame() && hasMoreFrames() == false ) { 
			if (listener != null)
				listener.chainDone();
		
		}
	}

	public boolean hasMoreFrames() {
		// If we have commands left we say we have more frames
		return (commands.size() > 0 || currentCommand.hasMoreFrames()) && !bs.getState().isFaulty();
	}

	public void waitForResponse() throws FrameGenerationFailure, InfrastructureFailure {
		currentCommand.waitForResponse();
	}

	public boolean isAckTobeReceived() {
		return currentCommand.isAckTobeReceived(); 
	}
	
	protected List<BSCommand> getCommands() {
		return commands;
	}

	protected void setCommands(List<BSCommand> commands) {
		this.commands = commands;
	}

	protected BSCommand getCurrentCommand() {
		return currentCommand;
	}

	public void setListener(CommandChainListener listener) {
		this.listener = listener;
	}


}
