package se.tortevio.plframetransmission.scheduling;

import java.util.concurrent.Semaphore;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionRobot;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;

/**
 * Handles the actual transmission by using the TransmissionCollector to collect frames for
 * the subcell that needs to be transmitted to.
 */
public class TransmissionRobot {

	private final static Logger log = LogManager.getLogger(TransmissionRobot.class);

	private final TransmissionCollector frameCollector;

	private TransmissionInfo transmissionInfo;

	private TransmissionInterruptNotifier recalculator;

	private boolean interrupted;

	private volatile boolean notTransmitting = true; //Needs to be initiated to true due to where functions are called in the engine.

	private TransmissionScheduler scheduler;

	/**
	 * Starts with no permits, so the robot thread blocks in acquire until requestTransmission
	 * releases one. Each accepted request releases exactly one.
	 */
	private Semaphore transmit = new Semaphore(0);

	private volatile Thread robot;

	private volatile  boolean terminate = false;

	private final ServerStatusServiceInternal serverStatusService;

	/**
	 * The shortest likely time for a transmit, in milliseconds. Used as the polling interval while
	 * waiting for requests on the queue.
	 */
	public static final int SHORTEST_LIKELY_TRANSMIT_TIME = 40;

	public TransmissionRobot(ServerStatusServiceInternal serverStatusService, TransmissionScheduler scheduler) {
		this.scheduler = scheduler;
		this.serverStatusService = serverStatusService;
		frameCollector = new TransmissionCollector(serverStatusService);
	}

	public void startRobot() {
		robot = new Thread(this::startRobotThread);
		robot.setName("TransmissionRobot");
		// Runs one step above normal priority, which is 7 on the 1 to 10 scale.
		robot.setPriority(Thread.NORM_PRIORITY + 2);
		robot.start();
		log.info("I26133 : Init: Transmission Robot created.");
	}


	/**
	 * The flag is set before the interrupt so that the woken thread sees it and leaves the loop
	 * instead of waiting again.
	 */
	public void terminate() {
		log.debug("L44515 : Terminating robot.");
		terminate = true;
		// Stop to collect before stopping the robot or the collector will keep working on giving more requests while the robot dies.
		frameCollector.stopCollecting();
		// Make sure that we do not make a transmit if we are listening for the transmit semaphore!
		robot.interrupt();
		//Wait for robot to die.
		try {
			// Blocks until the current order ends, including the wait for the basestation queue to
			// empty, which ignores both interrupts and terminate.
			robot.join();
		} catch (InterruptedException e) {
			// We will most likely never be interrupted here, but if we do we should still exit as we are terminating.
		}
	}

	private void startRobotThread() {
		// Runs until terminated; other exceptions are logged and the loop continues.
		for (;;) {
			try {
				if (terminate) {
					break;
				}
				// Blocks until requestTransmission hands over an order. An interrupt here without
				// terminate set just loops back to wait again.
				transmit.acquire();
				executeTransmissionOrder();
				// Runs after every order, whether it transmitted or the channel was refused. It is
				// skipped if the order threw.
				scheduler.recalcActiveTransmissionAsync();
			} catch (InterruptedException e) {
				if (terminate) {
					log.debug("L44516 : Transmission robot interrupted. Returning.");
					break;
				}

				log.debug("L44476 : Transmission robot interrupted.");
			} catch (Exception e) {
				log.error("E26134 : Transmission Robot Exception in startTransmission . {}", e.getMessage(), e);
			}
		}
	}

	/**
	 * Needs a non-null transmissionInfo. notTransmitting is already true when the interrupt
	 * notifier is called.
	 */
	private synchronized void setTransmissionOver() {
		log.debug("L26135 : Transmission Robot relinquishing channel : {}", transmissionInfo.getSubcell().getBsAddress());
		transmissionInfo.getSubcell().updateTotalTransmissionTime(transmissionInfo.getConduit().getProtocol());
		log.info("I26136 : --------------- Transmission Robot ending transmission for Subcell : {} -----------------", transmissionInfo.getSubcell().getSubcellId());
		transmissionInfo.getSubcell().getBasestation().getIRTransmissionEngine().releaseTransmissionLock();
		transmissionInfo = null;
		notTransmitting = true;
		if (interrupted) {
			interruptionOver();
		}
	}

	/**
	 * Prepare the transmission engine of the basestation and start transmitting.
	 * 
	 * @return true if the transmission was started
	 */

	private synchronized boolean startTransmission() {
		log.info("I26151 : --------------- Transmission Robot starting transmission for {} ----------------", transmissionInfo);

		// On refusal the robot still releases the transmission lock and returns to idle through
		// setTransmissionOver.
		if (!transmissionInfo.getSubcell().getBasestation().getTransmissionEngine().prepareTransmission(transmissionInfo)) {
			log.info("I26137 : Channel not acquired for {}", transmissionInfo.getSubcell().getBsAddress());
			setTransmissionOver();
			return false;
		}
		// Drop any permits left over from earlier requests.
		transmit.drainPermits();
		return true;
	}

	/**
	 * Keeps a transmission alive for a subcell. Returns as soon as the subcell has transmitted up to the max transmit time and no further
	 * transmissions to the subcell are needed OR does not know if such needs exist.
	 */
	private void executeTransmissionOrder() {
		boolean started = false;
		try {
			if (!startTransmission()) {
				return;
			}
			started = true;
			// Publishes the new order while it runs. The finally block publishes again once it
			// ends.
			setTransmissionInfoInServerStatus();
			log.debug("L80191 : BS : {} acquired.", transmissionInfo.getSubcell().getBasestation().getAddress());
			transmissionInfo.getSubcell().setTransmissionStartTime(transmissionInfo.getConduit().getProtocol(), System.currentTimeMillis());
			log.debug("L26011 : TransmissionCollector collecting frames from conduit {}", transmissionInfo.getConduit().getProtocol());
			frameCollector.transmit(transmissionInfo);
			log.debug("L26138 : {} returned, {}", frameCollector, interrupted ? "collector was interrupted" : " no more requests to transmit");
			// Cleared after the first collection only. Later collections in the loop below leave
			// it alone.
			serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_REQUEST_SNAPSHOT, null);

			// Once interrupted, no more frames are collected, but polling goes on until the queue
			// empties, the subcell stops allowing transmission, or terminate is set.
			IRTransmissionEngine irEngine = transmissionInfo.getSubcell().getBasestation().getIRTransmissionEngine();

			 // Continue to transmit to this subcell only as long as the requests continue to show interest in this subcell!

			while (!terminate && transmissionInfo.getSubcell().transmissionAllowed() 
					&& irEngine.anyRequestOnQueue()) {

				try {
					// A 40 ms poll. Interrupts are swallowed, so the interrupted and terminate
					// flags decide what happens next, not the thread status.
					Thread.sleep(SHORTEST_LIKELY_TRANSMIT_TIME);
				} catch (InterruptedException e) {
					//We are not interested if interrupted.
				}
				if (!terminate && !interrupted) {
					frameCollector.transmit(transmissionInfo);
				}
			}

			// Stop first, then wait for the queue to empty, and only then release the lock in
			// setTransmissionOver.
			transmissionInfo.getSubcell().getBasestation().getTransmissionEngine().stopTransmission(transmissionInfo);
			verifyWeCanSetTranmissionOver();
			setTransmissionOver();
			started = false;
		} finally {
			if (started) {
				setTransmissionOver();
			}
			// Runs even on failure. After setTransmissionOver the info is null, so this publishes
			// blanks: empty strings, start 0 and priority null.
			setTransmissionInfoInServerStatus();
		}
	}

	/**
	 * We cannot release the transmission lock while we have active requests on the queue
	 * or we will abort a retransmission after the lock has been released. We have to wait.
	 */
	private void verifyWeCanSetTranmissionOver() {
		// Wait until no requests for this basestation remain on the queue.
		while (transmissionInfo.getSubcell().getBasestation().getIRTransmissionEngine().anyRequestOnQueue()) {
			// Ignores both terminate and interrupts. A terminating robot waits here until the
			// queue is empty.
			try {  
				Thread.sleep(SHORTEST_LIKELY_TRANSMIT_TIME);
			} catch (InterruptedException e) {
				//We are not interested if interrupted.
			}
		}
	}

	private void setTransmissionInfoInServerStatus() {
		// Read the field once so that every value below comes from the same order.
		TransmissionInfo infoLocal = transmissionInfo;
		String bs = "";
		String subcell = "";
		String protocol = "";
		Long start = 0L;
		TransmissionPriority priority = null;
		if (infoLocal != null) {
			bs = infoLocal.getSubcell().getBasestation().getName().getName();
			subcell = infoLocal.getSubcell().getSubcellId();
			protocol = infoLocal.getConduit().getProtocol().name();
			start = infoLocal.getTransmissionStart().getTime();
			priority = infoLocal.getConduit().getCurrentTransmittingQueue();
		}

		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTING_BASESTATION, bs);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTING_SUBCELL, subcell);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_PROTOCOL, protocol);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_START, start);
		serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_PRIORITY, priority);
	}

	private void interruptionOver() {
		log.info("L67957 : Transmission Robot interruption over.");
		// Set the front collector ready to be called again...
		frameCollector.restartCollection();
		interrupted = false;
		if(recalculator != null) {
			recalculator.transmissionInterrupted();
			recalculator = null;
		}

	}

	/**
	 * Interrupts the robot if it's transmitting.
	 * 
	 * The collector currently collecting frames is stopped and the robot thread is interrupted.
	 * When the transmission is over the recalculator is notified.
	 * 
	 * @param recalculator the object notified when the interrupted transmission is over. May be null.
	 * @return true if nothing is transmitting, false if the transmission is being interrupted
	 */

	public synchronized boolean interruptTransmission(TransmissionInterruptNotifier recalculator) {
		// A second interrupt while one is pending keeps the first notifier. The one passed here is
		// never called.
		if (interrupted) {
			log.info("L67956 : Transmission Robot already interrupted.");
			return notTransmitting;
		}

		// An idle robot has nothing to stop, so the notifier is neither stored nor called.
		if (notTransmitting) {
			return true;
		} 
		// Set under the lock that setTransmissionOver also holds, so the notifier is called once,
		// when the current order ends.
		interrupted = true;
		this.recalculator = recalculator;

		//Stop the ongoing collection. Initialisation must be made at a later stage.
		frameCollector.stopCollecting();
		// Stop all that we are doing!
		robot.interrupt();
		log.info("I26150 : Transmission Robot interrupt initiated.");
		return false;
	}

	public synchronized boolean isTransmitting() {
		return !notTransmitting;
	}

	/**
	 * Reads the volatile flag without the lock. It never waits on a synchronized method, but the
	 * answer may be stale by the time it is used.
	 */
	public boolean isTransmittingSnapshot() {
		return !notTransmitting;
	}

	/**
	 * Starts a transmission for the given info. Throws an illegal state exception if a transmission is still ongoing.
	 */
	public synchronized void requestTransmission(TransmissionInfo transmissionInfo)  {
		// A null info or conduit is rejected before any state changes.
		if(transmissionInfo == null || transmissionInfo.getConduit() == null) {
			throw new IllegalArgumentException("Transmission info must be set.-");
		}  
		// Only an idle robot accepts an order. A busy one throws and releases no permit.
		if (notTransmitting) {
			this.transmissionInfo = transmissionInfo;
			notTransmitting = false;
			interrupted = false;
			// Make sure the front collector can start anew.
			frameCollector.restartCollection();
		} else {
			throw new IllegalStateException("Transmission still ongoing, unable to restart. Please interrupt robot before restarting");
		}
		// Wakes the robot thread, which then starts the transmission with this info.
		transmit.release();
	}

	public TransmissionInfo getTransmissionInfo() {
		return transmissionInfo;
	}

	public String getCurrentTransmittingSubcell() {
		TransmissionInfo info = transmissionInfo; //Keep as far from NP as possible.
		if (info != null) {
			return info.getSubcell().getSubcellId();
		}
		return null;
	}

	public DiagnosticsInfoTransmissionRobot generateDiagnosticsInfo() {
		// We want no exceptions.
		try {
			String conduit = "";
			DiagnosticsInfoTime time = new DiagnosticsInfoTime(0);
			// The field is read without the lock and may be cleared between the check and the use.
			// The catch below turns such a failure into a diagnostics entry that holds the stack
			// trace.
			if (transmissionInfo != null) {
				conduit = transmissionInfo.getConduit().toString();
				time = new DiagnosticsInfoTime(transmissionInfo.getTransmissionStart().getTime());
			}
			
			return new DiagnosticsInfoTransmissionRobot(
					interrupted, 
					conduit, 
					time, 
					notTransmitting,
					System.identityHashCode(transmit),
					terminate);
			
		} catch (RuntimeException ex) {
			return new DiagnosticsInfoTransmissionRobot(ExceptionUtils.getFullStackTrace(ex));
		}
	}
	
	@Override
	public String toString() {
		return "TransmissionRobot(transmissionInfo=" + this.getTransmissionInfo() + ")";
	}

}
