/*
 * Notified once after a scheduler recalculation completes.
 */
package se.tortevio.plframetransmission.scheduling;

public interface TransmissionSchedulingCallback {
    void recalcPerformed();
}
