/** Stand-in for Jira's Dates (API type; only the members the plug-ins call). */
package com.atlassian.jira.rest;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.Date;

public final class Dates
{
    /** Format of a date in Jira's REST API. */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /** Format of a date-time in Jira's REST API. */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private Dates()
    {
    }

    /**
     * Parses a REST date ({@code 2020-01-31}) to the start of that day in the default zone.
     *
     * @throws IllegalArgumentException when the text is no such date
     */
    public static Date fromDateString(String text)
    {
        if (text == null)
            return null;
        return DateTimeFormat.forPattern(DATE_FORMAT).parseLocalDate(text.trim()).toDate();
    }

    /**
     * Parses a REST date-time ({@code 2020-01-31T13:45:00.000+0100}).
     *
     * @throws IllegalArgumentException when the text is no such date-time
     */
    public static DateTime fromISODateTimeString(String text)
    {
        if (text == null)
            return null;
        return DateTimeFormat.forPattern(TIME_FORMAT).withOffsetParsed().parseDateTime(text.trim());
    }
}
