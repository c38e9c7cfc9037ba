/*
 * Serializable record of one outcome: the failure, timeout and roaming flags, a final task and a
 * data string, or instead only an error text. Lombok supplies getters, setters, equals, hashCode
 * and toString.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DiagnosticsInfoPLFTResponse implements Serializable {

    private boolean failed;
    private boolean timedOut;
    private boolean isRoaming;
    private String finalTask;
    private String data;

    private String nullPtrErrorInfo;

    /**
     * Error-only form: the flags stay false and finalTask and data stay null.
     */
    public DiagnosticsInfoPLFTResponse(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Outcome form: nullPtrErrorInfo stays null.
     */
    public DiagnosticsInfoPLFTResponse(boolean failed, boolean timedOut, boolean isRoaming, String finalTask, String data) {
        this.failed = failed;
        this.timedOut = timedOut;
        this.isRoaming = isRoaming;
        this.finalTask = finalTask;
        this.data = data;
    }
}
