/*
 * Maps one day's opening hours of the store. It translates Calendar day numbers to its own
 * Monday-first Day enum and stores LocalTime values as SQL TIME through the nested converter.
 */
package se.tortevio.jpa.entity.storeinformation;

import java.io.Serializable;
import java.sql.Time;
import java.time.LocalTime;
import java.util.Calendar;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Opening hours of the store on one day of the week. Both times unset means closed that day.
 */
@Entity
@Table(name = "store_business_hours")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreBusinessHours implements Serializable {

    /**
     * Monday comes first here, unlike Calendar, which starts at Sunday = 1, so a Day ordinal can't
     * be taken from a Calendar value. The enum is stored by name in the DAY column.
     */
    public enum Day {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "DAY")
    @Enumerated(EnumType.STRING)
    private Day day;

    @Column(name = "FROM_TIME")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime fromTime;

    @Column(name = "TO_TIME")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime toTime;

    /**
     * Maps a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY is 1) to its day, or null.
     */
    public static Day getDay(int calendarDayOfWeek) {
        // For example, Calendar.SUNDAY is 1 and returns SUNDAY, the last constant. A value of 0 or
        // 8 falls to the default and gives null.
        switch (calendarDayOfWeek) {
            case Calendar.MONDAY:
                return Day.MONDAY;
            case Calendar.TUESDAY:
                return Day.TUESDAY;
            case Calendar.WEDNESDAY:
                return Day.WEDNESDAY;
            case Calendar.THURSDAY:
                return Day.THURSDAY;
            case Calendar.FRIDAY:
                return Day.FRIDAY;
            case Calendar.SATURDAY:
                return Day.SATURDAY;
            case Calendar.SUNDAY:
                return Day.SUNDAY;
            default:
                return null;
        }
    }

    /**
     * Stores a LocalTime as an SQL TIME.
     */
    public static class LocalTimeConverter implements AttributeConverter<LocalTime, Time> {

        @Override
        public Time convertToDatabaseColumn(LocalTime attribute) {
            // Time.valueOf keeps only whole seconds, so 08:30:15.5 is stored as 08:30:15.
            return attribute == null ? null : Time.valueOf(attribute);
        }

        @Override
        public LocalTime convertToEntityAttribute(Time dbData) {
            // Null columns load as null, which keeps the unset times of a closed day unset.
            return dbData == null ? null : dbData.toLocalTime();
        }
    }
}
