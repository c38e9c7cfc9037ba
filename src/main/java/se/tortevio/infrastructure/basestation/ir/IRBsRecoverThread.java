package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.BsRecoverThread;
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

	@Override
	protected void recoverBSConnetion(boolean isFirstReconnection) {
		try {
			bs.getIRTransmissionEngine().reconnect();
			bs.getTransmissionEngine().boot();
		} catch (BsConnectionException e) {
			if (isFirstReconnection) {
				log.warn("W90117 : Unable to reconnect basestation {}: {}", bs.getAddress(), e.getMessage());
			}
		}
	}
}
