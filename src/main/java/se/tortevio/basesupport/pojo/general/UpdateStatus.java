package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;

/**
 * Outcome of a back office update: the message file, the processing times, the counts and the ESLs per state.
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
    private List<ItemESLLink> eslsInFailState;
    private List<ItemESLLink> eslsInWaitingForUpdate;
    private List<ItemESLLink> eslsInRoaming;
    private List<ItemESLLink> eslsInSyntaxFailState;
}
