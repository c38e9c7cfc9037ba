/*
 * BeanUtils Converter used when Date properties are copied into the public beans. convert ignores
 * the target class and picks a branch by the runtime type of the source.
 */
package se.tortevio.interfaces.rmi.converters;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.beanutils.Converter;

/**
 * Copies a Date (or the time of a Calendar or a millisecond Long) into a new Date; null stays
 * null instead of failing as the BeanUtils default does.
 */
public class DateConverter implements Converter {

    /**
     * Works for any target class; a Long 1000L becomes the Date one second after the epoch.
     */
    @Override
    public Object convert(Class c, Object o) {

        if(o == null)
            return null;

        // Calling setTime on the returned copy leaves the source Date unchanged.
        if(o instanceof Date)
            return new Date( ((Date) o).getTime() );

        // Calendar.getTime already returns a new Date, so no extra copy is needed.
        if(o instanceof Calendar)
            return ((Calendar) o).getTime();

        // Any other input must be a number of milliseconds, or the cast throws.
        return new Date( ((Number) o).longValue() );
    }

}
