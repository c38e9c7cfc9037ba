/*
 * Runs the two named queries declared on ScheduledJob, with the entity class fixed for the base
 * DAO, on the calling thread's shared entity manager.
 */
package se.tortevio.job.scheduler.jpa.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.jpa.PricerDAOBase;

@Repository("ScheduledJobDAO")
public class ScheduledJobDAO extends PricerDAOBase<ScheduledJob>
{
    public ScheduledJobDAO()
    {
        super(ScheduledJob.class);
    }
    @Override
    public List<ScheduledJob> getAll()
    {
		return getAll("ScheduledJobQueries.FindAllScheduledJobs");
    }
    /**
     * Returns the jobs whose jobType equals the argument, or an empty list when none match.
     */
    public List<ScheduledJob> getAllWithMatchingType(SchedulableJobType jobType)
    {
		return getAll("ScheduledJobQueries.FindAllScheduledJobsWithMatchingType", "jobType", jobType);
    }
}
