/*
 * Serializable map from barcode to DiagnosticsInfoLifeLock, or an error text, with Lombok
 * accessors and equality.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DiagnosticsInfoPLLifeCycleLockService implements Serializable {
    private Map<String, DiagnosticsInfoLifeLock> lockedESLs;

    private String nullPtrErrorInfo;

    {
        // Created before any constructor runs, so addLockInfo works with either constructor.
        lockedESLs = new HashMap<>();
    }

    /**
     * A repeated barcode overwrites its earlier lock.
     */
    public void addLockInfo (String barcode, DiagnosticsInfoLifeLock lock) {
        this.lockedESLs.put(barcode, lock);
    }

    /**
     * Declaring the String constructor removes the implicit no-arg one, so it is spelled out here.
     */
    public DiagnosticsInfoPLLifeCycleLockService () {}

    public DiagnosticsInfoPLLifeCycleLockService (String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
