/*
 * Serializable snapshot of a named subcell and its conduits, filled by addConduit in call order;
 * the one-string constructor sets only nullPtrErrorInfo, leaving name null and backoffice false.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class DiagnosticsInfoSubcell implements Serializable {

    private String name;
    private boolean backoffice;

    /**
     * Starts empty rather than null, so addConduit works whichever constructor ran.
     */
    private List<DiagnosticsInfoTransmissionConduit> conduits = new ArrayList<>();

    private String nullPtrErrorInfo;

    public DiagnosticsInfoSubcell(String name, boolean backoffice) {
        this.name = name;
        this.backoffice = backoffice;
    }

    public DiagnosticsInfoSubcell(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    public void addConduit(DiagnosticsInfoTransmissionConduit conduit) {
        conduits.add(conduit);
    }
}
