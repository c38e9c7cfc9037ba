/*
 * Declares one operation with no arguments or result, executeFullRoaming.
 */
package se.tortevio.plframetransmission;

/**
 * Queues label frames for transmission.
 */
public interface TransmissionRequestService {

    void executeFullRoaming();
}
