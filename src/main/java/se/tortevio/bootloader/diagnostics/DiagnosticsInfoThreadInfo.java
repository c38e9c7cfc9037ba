/*
 * Serializable thread snapshot holding a full text form and a list of ints appended by
 * addIdHashCodes in call order; Lombok adds a no-arg constructor next to the one that sets only
 * nullPtrErrorInfo.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode
@NoArgsConstructor
public class DiagnosticsInfoThreadInfo implements Serializable {

    private String fullString;

    private List<Integer> lockedSynchronizersIdHashCodes = new ArrayList<>();

    private String nullPtrErrorInfo;

    public DiagnosticsInfoThreadInfo(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    public void addIdHashCodes(int id) {
        lockedSynchronizersIdHashCodes.add(id);
    }
}
