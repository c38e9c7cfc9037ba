/*
 * Holds a serializable snapshot of a scheduler's recalculation state, plus a growing list of
 * active conduit names and an optional worker snapshot. Lombok's @Data generates the accessors.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DiagnosticsInfoTransmissionScheduler implements Serializable {

    private int idHashCodeRecalcLock;
    private int idHashCodeRecalcNeeded;
    private long lastRecalc;
    private DiagnosticsInfoTime recalcInfo;
    /**
     * Initialized at declaration, so it starts empty, not null, under either constructor, and
     * addTransmissionConduits can append at once.
     */
    private List<String> activeConduits = new ArrayList<>();
    private DiagnosticsInfoTransmissionRobot robot;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoTransmissionScheduler(int idHashCodeRecalcLock, int idHashCodeRecalcNeeded, long lastRecalc,
            DiagnosticsInfoTime recalcInfo) {
        this.idHashCodeRecalcLock = idHashCodeRecalcLock;
        this.idHashCodeRecalcNeeded = idHashCodeRecalcNeeded;
        this.lastRecalc = lastRecalc;
        this.recalcInfo = recalcInfo;
    }

    public DiagnosticsInfoTransmissionScheduler(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Appends all entries in order and keeps duplicates; passing null makes addAll throw
     * NullPointerException.
     */
    public void addTransmissionConduits(List<String> tcs) {
        this.activeConduits.addAll(tcs);
    }

}
