/*
 * Returned by getLastUpdateStatusByFileName, getUpdateStatus and getLastUpdateStatus. The three
 * counts read 0 when unset, and the four ItemESLLink_5_0 lists stay null unless set.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a processed update file in the 5.0 API, copied from the internal UpdateStatus.
 */
@Data
@NoArgsConstructor
public class UpdateStatus_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageFilename;
    private Date startProcessingDate;
    private Date endProcessingDate;
    private int noOfESLsAffected;
    private int noOfOKESLs;
    private int noOfItemUpdates;
    private List<ItemESLLink_5_0> eslsInFailState;
    private List<ItemESLLink_5_0> eslsInWaitingForUpdate;
    private List<ItemESLLink_5_0> eslsInRoaming;
    private List<ItemESLLink_5_0> eslsInSyntaxFailState;
}
