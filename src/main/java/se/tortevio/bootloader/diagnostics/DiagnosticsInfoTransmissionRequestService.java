/*
 * Holds a serializable snapshot of a request service's rate-limit state: queue use, requests per
 * slot, slot end and requests left in the current slot. Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoTransmissionRequestService implements Serializable {

    private boolean useQueue;
    private long requestsPerSlot;
    private DiagnosticsInfoTime currentTimeSlotEnd;
    private long remainingRequestsInCurrentSlot;
    private boolean sendAndQuit;
    private long requestsQueueSize;
    private String nullPtrErrorInfo;
    /**
     * No constructor sets this field, so it stays null until the generated setter is called.
     */
    private DiagnosticsInfoRoamArbitrator roamArbitrator;

    public DiagnosticsInfoTransmissionRequestService(boolean useQueue, long requestsPerSlot,
            DiagnosticsInfoTime currentTimeSlotEnd, long remainingRequestsInCurrentSlot, boolean sendAndQuit,
            long requestsQueueSize) {
        this.useQueue = useQueue;
        this.requestsPerSlot = requestsPerSlot;
        this.currentTimeSlotEnd = currentTimeSlotEnd;
        this.remainingRequestsInCurrentSlot = remainingRequestsInCurrentSlot;
        this.sendAndQuit = sendAndQuit;
        this.requestsQueueSize = requestsQueueSize;
    }

    /**
     * Records only an error text, leaving every other field at its default value: false, 0 or
     * null.
     */
    public DiagnosticsInfoTransmissionRequestService(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

}
