/*
 * Captures a millisecond timestamp, either the current time or a given one, together with its
 * Date.toString form in the JVM's default time zone.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class DiagnosticsInfoTime implements Serializable {

    private long time;
    /**
     * Computed only in the constructors; the generated setTime leaves it unchanged.
     */
    private String hrTime;

    public DiagnosticsInfoTime() {
        this.time = System.currentTimeMillis();
        this.hrTime = new Date(time).toString();
    }

    public DiagnosticsInfoTime(long time) {
        this.time = time;
        this.hrTime = new Date(time).toString();
    }
}
