/*
 * Serializable bean for one execution of a scheduled job, tied back to its job by scheduledJobId
 * and typed with SchedulableJobType, where RemoteScheduledJob uses a string.
 */
package se.tortevio.Remote;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.job.SchedulableJobType;

/**
 * One run of a scheduled job, as handed to clients.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoteScheduledJobRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer scheduledJobId;
    private String name;
    private SchedulableJobType jobType;
    private Date startDate;
    private Date endDate;
    private String status;
}
