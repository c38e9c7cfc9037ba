/*
 * Declares one no-argument void callback, transmissionInterrupted, for implementers.
 */
package se.tortevio.plframetransmission.scheduling;

public interface TransmissionInterruptNotifier {

    void transmissionInterrupted();

}
