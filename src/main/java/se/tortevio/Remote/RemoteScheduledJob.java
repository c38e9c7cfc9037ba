/*
 * Carries one scheduled job between the server and its clients, in both directions. It holds the
 * job's identity and job type name, whether it is enabled, its start date and repeat frequency, an
 * optional duration, the extra parameter values by key, the last and next run times, and whether
 * it is running now. The nested Frequency classes are all Serializable, so any of them travels
 * inside the job.
 */
package se.tortevio.Remote;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A scheduled job as handed to clients and taken back from them: the job, when it runs and its state.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoteScheduledJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String type;
    private boolean enabled;
    private Date startDate;
    /**
     * The concrete Frequency class picks the kind of schedule; only the interval, weekly and
     * monthly forms carry data.
     */
    private Frequency frequency;
    private Integer durationInMinutes;
    private Map<String, String> extraParameters;
    private Date lastRun;
    private Date nextRun;
    private boolean executing;

    /**
     * How often a job runs.
     */
    public interface Frequency extends Serializable {
    }

    /** Once, at the start date. */
    @Data
    public static class FrequencyOnce implements Frequency {
        /**
         * With no fields, the generated equals treats any two FrequencyOnce objects as equal, as
         * it does for FrequencyDaily.
         */
        private static final long serialVersionUID = 1L;
    }

    /** Every day, at the time of the start date. */
    @Data
    public static class FrequencyDaily implements Frequency {
        private static final long serialVersionUID = 1L;
    }

    /** Every given number of minutes. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FrequencyInterval implements Frequency {
        private static final long serialVersionUID = 1L;
        private Integer intervalInMinutes;
    }

    /** On the given days of the week. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FrequencyWeekly implements Frequency {
        private static final long serialVersionUID = 1L;
        /**
         * Lombok's generated equals and hashCode compare array fields by content.
         */
        private Integer[] daysInWeek;
    }

    /** On the given days of the month. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FrequencyMonthly implements Frequency {
        private static final long serialVersionUID = 1L;
        private String[] daysInMonth;
    }
}
