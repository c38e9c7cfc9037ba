/*
 * Carries the outcome of one processed update file to 4.7 API clients as a serializable bean.
 * Lombok @Data generates the accessors, equals, hashCode and toString, and the no-args constructor
 * lets it be created empty and filled by setters.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a processed update file in the 4.7 API, copied from the internal UpdateStatus.
 */
@Data
@NoArgsConstructor
public class UpdateStatus_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageFilename;
    private Date startProcessingDate;
    private Date endProcessingDate;
    private int noOfESLsAffected;
    private int noOfOKESLs;
    private int noOfItemUpdates;
    /**
     * Each of the four lists pairs label barcodes with item ids; nothing here initialises them, so
     * an unset list stays null.
     */
    private List<ItemESLLink_4_7> eslsInFailState;
    private List<ItemESLLink_4_7> eslsInWaitingForUpdate;
    private List<ItemESLLink_4_7> eslsInRoaming;
    private List<ItemESLLink_4_7> eslsInSyntaxFailState;
}
