/*
 * Gives the generic DAO base the named queries of ScheduledJobRecord, so listing and date
 * filtering run the queries defined on the entity.
 */
package se.tortevio.job.scheduler.jpa.dao;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;
import se.tortevio.jpa.PricerDAOBase;

@Repository("ScheduledJobRecordDAO")
public class ScheduledJobRecordDAO extends PricerDAOBase<ScheduledJobRecord>
{
    public ScheduledJobRecordDAO()
    {
        super(ScheduledJobRecord.class);
    }
    /**
     * Overridden so the full history comes back ordered by end date through the FindAll query.
     */
    @Override
    public List<ScheduledJobRecord> getAll()
    {
		return getAll("ScheduledJobRecordQueries.FindAll");
    }
    /**
     * The records of runs that ended before the date.
     */
    public List<ScheduledJobRecord> getAllRecordsBeforeDate(Date date)
    {
		// The parameter name "date" must match :date in FindAllBeforeDate.
		return getAll("ScheduledJobRecordQueries.FindAllBeforeDate", "date", date);
    }
}
