/*
 * Counts item-update history entries processed on each of the last seven days.
 */
package se.tortevio.jpa.repositories;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

public class BackOfficeCommandHistoryRepositoryImpl implements BackOfficeCommandHistoryRepositoryCustom {

    private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Returns seven pairs of day start and count, newest first: index 0 covers today, index 6
     * covers six days ago. Each count is for history entries whose type ends in ItemUpdate and
     * whose command finished processing within that day.
     */
    @Override
    public List<AbstractMap.SimpleEntry<Date, Long>> getBackOfficeItemCommandStatistics() {
        List<AbstractMap.SimpleEntry<Date, Long>> ret = new ArrayList<>(7);
        // Zeroing the time fields makes from local midnight today, so each window starts on a day
        // boundary in the default time zone.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < 7; ++i) {
            Calendar to = Calendar.getInstance();
            to.setTime(from.getTime());
            // to is one day after from, giving the half-open window [from, to): for i = 1, from is
            // yesterday 00:00 and to is today 00:00.
            to.add(Calendar.DATE, 1);
            Query q = entityManager.createQuery("select count(e) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory.backOfficeProcessingDone>=:from and e.backOfficeCommandHistory.backOfficeProcessingDone<:to " +
                    "and e.type like " + "'%ItemUpdate'");
            // TemporalType.DATE binds only the date part, which already matches the midnight
            // values built above.
            q.setParameter("to", to, TemporalType.DATE);
            q.setParameter("from", from, TemporalType.DATE);

            Long val = (Long)q.getSingleResult();
            // from.getTime() makes a new Date, so this key is not changed when from moves back a
            // day on the next line.
            ret.add(new AbstractMap.SimpleEntry(from.getTime(), val));
            from.add(Calendar.DATE, -1);
        }
        return ret;
    }

}
