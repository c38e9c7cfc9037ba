/*
 * JPA entity for one row of the scheduledjob_history table, stored with the job id, job type,
 * start and end time and final status. Its two named queries serve ScheduledJobRecordDAO: one
 * lists every record by end time, the other selects records that ended before a date, for pruning
 * old history.
 */
package se.tortevio.job.scheduler.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.job.SchedulableJobType;

/**
 * One finished run of a scheduled job, kept in the job history.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "scheduledjob_history")
@NamedQueries({
        // FindAll sorts ascending by endDate. FindAllBeforeDate uses a strict less-than, so a run
        // ending exactly at the given date is kept: with date 10:00, a record ending 10:00 is not
        // returned.
        @NamedQuery(name = "ScheduledJobRecordQueries.FindAll",
                query = "SELECT r FROM ScheduledJobRecord r ORDER BY r.endDate"),
        @NamedQuery(name = "ScheduledJobRecordQueries.FindAllBeforeDate",
                query = "SELECT r FROM ScheduledJobRecord r WHERE r.endDate < :date")
})
public class ScheduledJobRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    // The constant names are written to the STATUS column as text, so renaming a constant would
    // stop existing rows from loading.
    public enum Status {
        SUCCEEDED,
        FAILED,
        CANCELED
    }

    // Takes everything except id, which is generated when the record is persisted.
    public ScheduledJobRecord(Integer scheduledJobId, SchedulableJobType jobType, Date startDate, Date endDate, Status status)
    {
        this.scheduledJobId = scheduledJobId;
        this.jobType = jobType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
    }

    // Left to the provider's default generation strategy, unlike the other entities, which name
    // PricerGenerator.
    @Id @GeneratedValue @Column(name="ID") private Integer id;
    @Column(name="SCHEDULEDJOBID") private Integer scheduledJobId;
    // Stored as the enum constant name, like status.
    @Column(name="JOBTYPE") @Enumerated(EnumType.STRING) private SchedulableJobType jobType;
    @Column(name="STARTDATE") @Temporal(TemporalType.TIMESTAMP) private Date startDate;
    @Column(name="ENDDATE") @Temporal(TemporalType.TIMESTAMP) private Date endDate;
    @Column(name="STATUS") @Enumerated(EnumType.STRING) private Status status;
}
