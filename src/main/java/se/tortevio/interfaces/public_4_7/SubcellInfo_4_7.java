/*
 * Serializable Lombok bean; the all-arguments constructor takes the six fields in declared order,
 * ending with the transceiver list.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A subcell with its transceivers in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubcellInfo_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subcellId;
    private String alias;
    private String basestationName;
    private boolean backOffice;
    private boolean disabled;
    /**
     * Holds TransceiverInfo_4_7 objects, serialized together with the subcell.
     */
    private List<TransceiverInfo_4_7> transceivers;
}
