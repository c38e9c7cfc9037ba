package se.tortevio.plframetransmission.scheduling;

import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellStateListener;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * The robot calls recalcActiveTransmissionAsync() on its own thread after every order ends or is
 * refused. As a TransmissionInterruptNotifier it can be passed to
 * TransmissionRobot.interruptTransmission, and it is then notified once the interrupted
 * transmission is over.
 */
public interface TransmissionScheduler extends TransmissionInterruptNotifier, SubcellStateListener {

	/**
	 * Recalculate which transmission order to execute.
	 */
	void recalcActiveTransmissionAsync();
	
	/**
	 * Recalculate which transmission order to execute. Call callback after recalculation when thread local
	 * data has been removed.
	 */
	public void recalcActiveTransmissionAsync(TransmissionSchedulingCallback callback);
	
	/**
	 * Recalculate which transmission order to execute. If PLFTRequest != null interrupt if its subcell has priority.
	 */
	void recalcActiveTransmissionAsync(PLFTRequest interrupter);

	/**
	 * Schedule a recalc of active transmission.
	 */
	void scheduledRecalc();

	/**
	 * Schedule a delayed recalc of active transmission. After a delay the method will evaluate if 
	 * it can decide to stopTransmission and change to a new subcell according to the normal pattern.
	 * This also delays the possibility for requests to get their transmissions done.
	 * Please do not call unless specifically required as it may have unexpected consequences on the 
	 * transmission algorithm.
	 */
	void delayedRecalc();
	
	String getCurrentTransmittingSubcell();

	boolean interruptTransmission();
	
	void guaranteeSubcellNotTransmitting(Subcell scbsSubcell);

	
}
