/*
 * Serializable Lombok bean with the outcome of a back office update: the message file, the
 * processing start and end, the counts, and four lists of ItemESLLink, one for each ESL state.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;

/**
 * Outcome of a back office update: the message file, the processing times, the counts and the ESLs per state.
 * The lists start empty, as the APIs read every one of them.
 */
@Data
@NoArgsConstructor
public class UpdateStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageFilename;
    private Date startProcessingDate;
    private Date endProcessingDate;
    private long noOfESLsAffected;
    private int noOfOKESLs;
    private long noOfItemUpdates;
    /**
     * The Lombok setters can still replace these lists, null included, after construction.
     */
    private List<ItemESLLink> eslsInFailState = new ArrayList<>();
    private List<ItemESLLink> eslsInWaitingForUpdate = new ArrayList<>();
    private List<ItemESLLink> eslsInRoaming = new ArrayList<>();
    private List<ItemESLLink> eslsInSyntaxFailState = new ArrayList<>();
}
