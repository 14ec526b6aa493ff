package de.galmelin.jira.plugins.otrs.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DateTime utils
 */
public class DateTimeUtils {

    /**
     * Only static helpers, so instances are not allowed.
     */
    private DateTimeUtils() {

    }

    /**
     * Try to convert the given object to a Date, or return null
     *
     * @param rawDate Object or null
     * @return the Date object or null
     */
    public static Date asDate(final Object rawDate) {
        Date date = null;
        // Anything that is not a Date, such as a String or a numeric timestamp, yields null;
        // nothing is parsed.
        if (rawDate != null && rawDate instanceof Date) {
            date = (Date) rawDate;
        }

        return date;
    }

    /**
     * Get a timestamp
     *
     * @param date the date object
     * @param format the format
     * @return the formatted timestamp
     */
    public static String getTimestamp(final Date date, final String format) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe. It
        // uses the JVM default time zone, and date must not be null.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    /**
     * Try to convert the given object to an OTRS date (yyyy-MM-dd 00:00:00)
     *
     * @param rawDate Object or null
     * @return the date as OTRS date (yyyy-MM-dd 00:00:00) or null
     */
    public static String getAsOtrsDate(final Object rawDate) {
        Date date = asDate(rawDate);
        if (date != null) {
            // The time of day is discarded; any time on a given day yields that day followed by
            // 00:00:00.
            return getTimestamp(date, "yyyy-MM-dd") + " 00:00:00";
        }
        return null;
    }

    /**
     * Try to convert the given object to an OTRS date time (yyyy-MM-dd HH:mm:ss)
     *
     * @param rawDate Object or null
     * @return the date as OTRS date time (yyyy-MM-dd HH:mm:ss) or null
     */
    public static String getAsOtrsDateTime(final Object rawDate) {
        Date date = asDate(rawDate);
        if (date != null) {
            // HH is the 24-hour clock, so a time at 2 p.m. is written as 14.
            return getTimestamp(date, "yyyy-MM-dd HH:mm:ss");
        }
        return null;
    }

    /**
     * Try to convert the given object to an OTRS pending time xml data type (&lt;Year&gt;yyyy&lt;/Year&gt;&lt;Month&gt;MM&lt;/Month&gt;&lt;Day&gt;dd&lt;/Day&gt;&lt;Hour&gt;HH&lt;/Hour&gt;&lt;Minute&gt;mm&lt;/Minute&gt;)
     *
     * @param rawDate Object or null
     * @return the date as OTRS pending time xml data type (&lt;Year&gt;yyyy&lt;/Year&gt;&lt;Month&gt;MM&lt;/Month&gt;&lt;Day&gt;dd&lt;/Day&gt;&lt;Hour&gt;HH&lt;/Hour&gt;&lt;Minute&gt;mm&lt;/Minute&gt;) or null
     */
    public static String getAsOtrsPendingTime(final Object rawDate) {
        // Seconds are not included; the pending time is accurate only to the minute.
        Date date = asDate(rawDate);
        if (date != null) {
            // the xml tags are quoted so they are not read as pattern letters
            return getTimestamp(date, "'<Year>'yyyy'</Year><Month>'MM'</Month><Day>'dd'</Day><Hour>'HH'</Hour><Minute>'mm'</Minute>'");
        }
        return null;
    }

    /**
     * Try to convert the given date to a date string
     *
     * @param date the date object
     * @return the date string
     */
    public static String getAsJiraDate(final Date date) {
        if (date != null) {
            // The output follows JIRA's configured date format, not a fixed pattern like the OTRS
            // methods above.
            DateTimeFormatter formatter = getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.DATE);
            return formatter.format(date);
        } else {
            return null;
        }
    }

    /**
     * Try to convert the given date to a date time string
     *
     * @param date the date object
     * @return the date time string
     */
    public static String getAsJiraDateTime(final Date date) {
        if (date != null) {
            DateTimeFormatter formatter = getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.COMPLETE);
            return formatter.format(date);
        } else {
            return null;
        }
    }

    /**
     * Get the DateTimeFormatterFactory
     *
     * @return the DateTimeFormatterFactory
     */
    public static DateTimeFormatterFactory getDateTimeFormatterFactory() {
        // The component is looked up on every call, which only works inside a running JIRA where
        // ComponentAccessor is initialised.
        return ComponentAccessor.getComponentOfType(DateTimeFormatterFactory.class);
    }
}
