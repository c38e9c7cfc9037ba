/*
 * Serializable pairing of loaded DiagnosticsInfoPricerLabel entries with a
 * DiagnosticsInfoPLLifeCycleLockService, or an error text.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DiagnosticsInfoPLLifeCycleService implements Serializable {
    /**
     * Has no initializer, so it stays null until set, unlike the maps in the sibling classes.
     */
    private List<DiagnosticsInfoPricerLabel> loadedPricerLabels;
    private DiagnosticsInfoPLLifeCycleLockService lockService;

    private String nullPtrErrorInfo;

    public DiagnosticsInfoPLLifeCycleService (String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    public DiagnosticsInfoPLLifeCycleService () {}
}
