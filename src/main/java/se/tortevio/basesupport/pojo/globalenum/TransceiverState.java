/*
 * A plain list of the three states a transceiver can report.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a transceiver as reported by its basestation.
 */
public enum TransceiverState {
	BOOT, APPLICATION, FAULTY;
}
