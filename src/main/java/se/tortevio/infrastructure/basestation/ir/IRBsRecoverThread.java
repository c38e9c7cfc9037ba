/*
 * Supplies the IR-specific recovery steps to BsRecoverThread. After internal failures it resets
 * the fail count and reboots through the transmission engine. After a lost connection it
 * reconnects the engine's own port and queues the init status chain.
 */
package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.BsRecoverThread;
import se.tortevio.infrastructure.basestation.ir.commands.BSInitStatusCommandChain;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Recovery of an IR basestation: reconnects and boots it again, or reboots it after internal
 * failures.
 */
public class IRBsRecoverThread extends BsRecoverThread {

	private static final Logger log = LogManager.getLogger(IRBsRecoverThread.class);

	public IRBsRecoverThread(Basestation bs, String threadName, boolean isAtBSStartup) {
		super(bs, threadName, isAtBSStartup);
	}

	@Override
	protected void recoverFailCount() {
		log.warn("W90116 : Rebooting basestation {} after internal failure.", bs.getAddress());
		bs.resetFailCount();
		bs.getTransmissionEngine().boot();
	}

	/**
	 * Reconnects the port the transmitter writes to, then starts the station's init chain on it as
	 * boot does (a new boot would open a second port that the running transmitter never uses).
	 */
	@Override
	protected void recoverBSConnetion(boolean isFirstReconnection) {
		// The lock is released only once reconnect has succeeded, and BOOTING is reported before
		// the init chain is queued; a BsConnectionException from any step skips the rest.
		try {
			IRTransmissionEngine engine = bs.getIRTransmissionEngine();
			engine.reconnect();
			engine.releaseTransmissionLock();
			bs.getStateListener().update(BasestationState.BOOTING);
			engine.addBSCommand(new BSInitStatusCommandChain(bs));
		} catch (BsConnectionException e) {
			// Only the first attempt is logged, so repeated failed retries stay quiet.
			if (isFirstReconnection) {
				log.warn("W90117 : Unable to reconnect basestation {}: {}", bs.getAddress(), e.getMessage());
			}
		}
	}
}
