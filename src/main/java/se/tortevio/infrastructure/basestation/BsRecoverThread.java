package se.tortevio.infrastructure.basestation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Thread who will try to establish a connection with
 * Basestation which was not up and running when the server was started
 *
 *
 */
public abstract class BsRecoverThread extends Thread {

	private static final Logger log = LogManager.getLogger(BsRecoverThread.class);

	private volatile boolean run = true;
	private boolean isAtBSStartup = false;
	protected Basestation bs;
	/**
	 * Attempts are 60 s apart by default, and 150 s apart for old models.
	 */
	private int sleepTime = 60000;
	/**
	 * Default constructor.
	 *
	 * @param bs
	 * @param threadName
	 * @param isAtBSStartup
	 */
	public BsRecoverThread(Basestation bs, String threadName, boolean isAtBSStartup) {
		super(threadName);
		this.bs = bs;
		this.isAtBSStartup = isAtBSStartup;
		if (bs.getType().isOldModel()) {
			// older models wait longer between recovery attempts
			sleepTime=150000;
		}
	}

	/**
	 * tries to connect if not connected, and stops if he succeeded
	 */
	@Override
	public void run() {
// Only the first recoverBSConnetion call of this thread gets true.
boolean isFirstReconnction = true;
		while (run) {
			try {
				// Once the state leaves FAULTY, the loop ends after one more sleep.
				if (bs.getState() == BasestationState.FAULTY) {
					// check if we want to enable BS and if so, go ahead
					if (isAtBSStartup) {
						// At startup the engine is booted again each round until the state leaves
						// FAULTY.
						bs.getTransmissionEngine().boot();
					} else if (bs.getFailCount() > 0) {
						recoverFailCount();
					} else {
						recoverBSConnetion(isFirstReconnction);
						isFirstReconnction=false;
					}
				} else {
					run = false;
					isAtBSStartup = false;
				}
				try { 
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// An interrupt after setRun(false) ends the loop without a warning.
					if (run) { // Check our state does not change due to
								// shutdown.
						log.warn("W90095 : problem with waiting for next time of recover try.", e);
					}
				}
			}catch (RuntimeException ex) {
				// A runtime exception does not end the thread. The next attempt still follows
				// after the usual sleep.
				log.error("L44558 : Recovery Thread caught Runtime Exception, continuing.",ex);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					if (run) {
						log.warn("W90095 : problem with waiting for next time of recover try.", e);
					}
				}
			}
		}
	}

	/**
	 * implements what to do to recover the fail count of the bs.
	 */
	protected abstract void recoverFailCount();

	/**
	 * @param isFirstReconnection true on the first reconnection attempt of this thread
	 */
	protected abstract void recoverBSConnetion(boolean isFirstReconnection);

	/**
	 * @return the run
	 */
	public boolean isRun() {
		return run;
	}

	/**
	 * @param run
	 *            the run to set
	 */
	public void setRun(boolean run) {
		this.run = run;
	}
}
