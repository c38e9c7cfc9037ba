/*
 * Maps a scheduled job to one row of the scheduledjob table, with its extra parameters in a side
 * table, and converts a RemoteScheduledJob into the matching entity. The static factory
 * getScheduledJob picks a frequency subclass from the remote object's Frequency type. Each
 * subclass supplies the Quartz Trigger and the remote form through the two abstract methods. All
 * subclasses share the one table and are told apart by the FREQUENCYTYPE column. The two named
 * queries declared here are run by ScheduledJobDAO.
 */
package se.tortevio.job.scheduler.jpa;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Trigger;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.frequency.ScheduledJobDaily;
import se.tortevio.job.scheduler.frequency.ScheduledJobInterval;
import se.tortevio.job.scheduler.frequency.ScheduledJobMonthly;
import se.tortevio.job.scheduler.frequency.ScheduledJobOnce;
import se.tortevio.job.scheduler.frequency.ScheduledJobWeekly;

@Data
@Entity
@Table(name = "scheduledjob")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "FREQUENCYTYPE")
@NamedQueries({
        // ScheduledJobDAO looks these query names up by string, so renaming one here needs the
        // same change there; the second binds :jobType against the enum column.
        @NamedQuery( name = "ScheduledJobQueries.FindAllScheduledJobs",
                query = "SELECT i FROM ScheduledJob i"),
        @NamedQuery(name = "ScheduledJobQueries.FindAllScheduledJobsWithMatchingType",
                query = "SELECT i FROM ScheduledJob i WHERE i.jobType = :jobType")
})
public abstract class ScheduledJob implements Serializable
{
    private static final Logger log = LogManager.getLogger(ScheduledJob.class);
    private static final long serialVersionUID = 1L;

    public abstract Trigger getTrigger();
    public abstract RemoteScheduledJob getRemoteObject();

    // Tests the frequency against each remote frequency type in turn. A null frequency or an
    // unlisted type matches none of them, logs a warning and yields null, so callers must check
    // the result.
    public static ScheduledJob getScheduledJob(RemoteScheduledJob remoteScheduledJob)
    {
        RemoteScheduledJob.Frequency frequency = remoteScheduledJob.getFrequency();
        if(frequency instanceof RemoteScheduledJob.FrequencyDaily)
            return new ScheduledJobDaily(remoteScheduledJob);
        else if(frequency instanceof RemoteScheduledJob.FrequencyInterval)
            return new ScheduledJobInterval(remoteScheduledJob);
        else if(frequency instanceof RemoteScheduledJob.FrequencyMonthly)
            return new ScheduledJobMonthly(remoteScheduledJob);
        else if(frequency instanceof RemoteScheduledJob.FrequencyOnce)
            return new ScheduledJobOnce(remoteScheduledJob);
        else if(frequency instanceof RemoteScheduledJob.FrequencyWeekly)
            return new ScheduledJobWeekly(remoteScheduledJob);
        else
            log.warn("W70187 : Failed to convert RemoteScheduledJob to ScheduledJob");

        return null;
    }
    // Assigns every persisted field directly; extraParameters keeps the very map reference passed
    // in.
    public ScheduledJob(Integer id, String name, SchedulableJobType jobType, boolean enabled, Date startDate, Integer durationInMinutes, Map<String, String> extraParameters, Date lastRun, Date nextRun, boolean executing)
    {
        super();
        this.id = id;
        this.name = name;
        this.jobType = jobType;
        this.enabled = enabled;
        this.startDate = startDate;
        this.durationInMinutes = durationInMinutes;
        this.extraParameters = extraParameters;
        this.lastRun = lastRun;
        this.nextRun = nextRun;
        this.executing = executing;
    }

    // The result is relative to now, not to the argument: only hour and minute come from date,
    // while seconds and milliseconds stay those of the current moment. For example, date at 08:30
    // with now being the 3rd at 15:10:42 gives the 4th at 08:30:42.
    protected Date getSameTimeTomorrow(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        tomorrow.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return tomorrow.getTime();
    }

    // Generated by the persistence provider, so a job built with the no-arg constructor has a null
    // id until the provider assigns one.
    @Id @GeneratedValue @Column(name="ID") private Integer id;
    @Column(name="NAME") private String name;
    // Stored as the enum constant's name, so renaming a SchedulableJobType constant stops it
    // matching existing rows.
    @Column(name="JOBTYPE") @Enumerated(EnumType.STRING) private SchedulableJobType jobType;
    @Column(name="ENABLED") private boolean enabled;
    @Column(name="STARTDATE") @Temporal(TemporalType.TIMESTAMP) private Date startDate;
    @Column(name="DURATION") private Integer durationInMinutes;
    // Each map entry is one row of scheduledjob_parameters keyed by SCHEDULEDJOBID and PARAMETER,
    // so a parameter name appears at most once per job.
    @ElementCollection @CollectionTable(name = "scheduledjob_parameters", joinColumns = @JoinColumn(name = "SCHEDULEDJOBID")) @MapKeyColumn(name = "PARAMETER") @Column(name = "VALUE") private Map<String, String> extraParameters;
    @Column(name="LASTRUN") @Temporal(TemporalType.TIMESTAMP) private Date lastRun;
    @Column(name="NEXTRUN") @Temporal(TemporalType.TIMESTAMP) private Date nextRun;
    @Column(name="EXECUTING") private boolean executing;

	// No-argument constructor that JPA uses to instantiate loaded rows.
	public ScheduledJob() { super(); }

}
