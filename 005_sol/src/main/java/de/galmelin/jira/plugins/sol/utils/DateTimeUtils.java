/*
 * Formats and parses dates with Jira's configured date-time formatters, plus one plain
 * SimpleDateFormat helper. The two convert methods parse an ISO 8601 string and reformat it in the
 * matching picker style. When parsing fails or yields nothing, they return the input unchanged.
 * The format and parse helpers return null, without calling a formatter, when the date, input or
 * formatter is missing.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.util.DateFieldFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DateTimeUtils {

    private static final Logger LOG = Logger.getLogger(DateTimeUtils.class);

    private DateTimeUtils() {
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is shared between
     * callers. The pattern uses SimpleDateFormat syntax.
     */
    public static String formatDate(final Date date, final String format) {
        if (date != null) {
            final SimpleDateFormat df = new SimpleDateFormat(format);
            return df.format(date);
        }
        return null;
    }

    /**
     * Uses the DATE style of Jira's formatter, so the output follows the instance's configured
     * date format, not a fixed pattern.
     */
    public static String formatAsJiraDate(final Date date) {
        return formatDateWithDateTimeFormatter(date, getJiraDateFormatter());
    }

    public static String formatAsJiraDateTime(final Date date) {
        return formatDateWithDateTimeFormatter(date, getJiraDateTimeFormatter());
    }

    public static String formatDateWithDateTimeFormatter(final Date date, final DateTimeFormatter formatter) {
        if (date != null && formatter != null) {
            return formatter.format(date);
        }
        return null;
    }

    public static String convertIso8601DateToJiraDatePickerFormat(String input) {
        Date date = null;
        // Parse failures are logged at debug level and swallowed, leaving date null so the
        // original input is returned below. Blank input skips parsing altogether.
        try {
            date = parseInputWithDateTimeFormatter(input, getIso8601DateFormatter());
        } catch (final Exception e) {
            LOG.debug("[TWXC][convertIso8601DateToJiraDatePickerFormat] could not parse input", e);
        }

        final String dateAsString;
        if (date != null) {
            dateAsString = formatDateWithDateTimeFormatter(date, getJiraDatePickerFormatter());
        } else {
            dateAsString = input;
        }

        return dateAsString;
    }

    public static String convertIso8601DateTimeToJiraDateTimePickerFormat(final String input) {
        Date date = null;
        try {
            // Same fallback as the date-only variant, but it parses with the ISO 8601 date-time
            // style and reformats in the date-time picker style.
            date = parseInputWithDateTimeFormatter(input, getIso8601DateTimeFormatter());
        } catch (final Exception e) {
            LOG.debug("[TWXC][convertIso8601DateTimeToJiraDateTimePickerFormat] could not parse input", e);
        }

        final String dateAsString;
        if (date != null) {
            dateAsString = formatDateWithDateTimeFormatter(date, getJiraDateTimePickerFormatter());
        } else {
            dateAsString = input;
        }

        return dateAsString;
    }

    /**
     * Blank or null input and a null formatter both short-circuit to null. Otherwise any parse
     * exception from the formatter goes to the caller, and the convert methods catch it.
     */
    public static Date parseInputWithDateTimeFormatter(final String input, final DateTimeFormatter formatter) {
        if (StringUtils.isNotBlank(input) && formatter != null) {
            return formatter.parse(input);
        }
        return null;
    }

    public static DateTimeFormatter getJiraDateFormatter() {
        return getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.DATE);
    }

    public static DateTimeFormatter getJiraDateTimeFormatter() {
        return getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.COMPLETE);
    }

    public static DateTimeFormatter getJiraDatePickerFormatter() {
        return getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.DATE_PICKER);
    }

    public static DateTimeFormatter getJiraDateTimePickerFormatter() {
        return getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.DATE_TIME_PICKER);
    }

    public static DateTimeFormatter getIso8601DateFormatter() {
        return getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.ISO_8601_DATE);
    }

    public static DateTimeFormatter getIso8601DateTimeFormatter() {
        return getDateTimeFormatterFactory().formatter().withStyle(DateTimeStyle.ISO_8601_DATE_TIME);
    }

    public static DateFieldFormat getDateFieldFormat() {
        return ComponentAccessor.getComponentOfType(DateFieldFormat.class);
    }

    /**
     * Every formatter getter goes through this lookup, so each formatter is obtained fresh from
     * the component container rather than cached in this class.
     */
    public static DateTimeFormatterFactory getDateTimeFormatterFactory() {
        return ComponentAccessor.getComponentOfType(DateTimeFormatterFactory.class);
    }
}
