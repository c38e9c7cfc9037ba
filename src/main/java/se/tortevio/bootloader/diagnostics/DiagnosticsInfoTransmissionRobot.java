/*
 * Holds a serializable snapshot of a transmission worker's state: interrupt and terminate flags,
 * the active conduit name, the start time and an identity hash code. Lombok's @Data supplies the
 * accessors, equals, hashCode and toString.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoTransmissionRobot implements Serializable {

    private boolean interrupted;
    private String transmissionInfoConduit;
    private DiagnosticsInfoTime transmissionInfoStart;
    private boolean notTransmitting;
    /**
     * Stored as passed in; nothing is hashed here.
     */
    private int idHashCodeTransmit;
    private boolean terminate;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoTransmissionRobot(boolean interrupted, String transmissionInfoConduit,
            DiagnosticsInfoTime transmissionInfoStart, boolean notTransmitting, int idHashCodeTransmit,
            boolean terminate) {
        this.interrupted = interrupted;
        this.transmissionInfoConduit = transmissionInfoConduit;
        this.transmissionInfoStart = transmissionInfoStart;
        this.notTransmitting = notTransmitting;
        this.idHashCodeTransmit = idHashCodeTransmit;
        this.terminate = terminate;
    }

    /**
     * Sets only the error text; flags stay false, the hash code 0 and the references null.
     */
    public DiagnosticsInfoTransmissionRobot(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

}
