package standin;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import org.springframework.stereotype.Component;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in host: Jira's {@code DateTimeFormatterFactory} and its formatters, on plain {@link SimpleDateFormat}s
 * (English, the JVM's time zone) with Jira's default look-and-feel formats, e.g. {@code dd/MMM/yy} for dates.
 */
@Component
public class SimpleDateTimeFormatterFactory implements DateTimeFormatterFactory {

    /** The pattern of a style; the stand-in's issue input reads date fields with the picker patterns. */
    public static String pattern(DateTimeStyle style) {
        switch (style) {
            case DATE: return "dd/MMM/yy";
            case DATE_PICKER: return "d/MMM/yy";
            case DATE_TIME_PICKER: return "d/MMM/yy h:mm a";
            case ISO_8601_DATE: return "yyyy-MM-dd";
            case ISO_8601_DATE_TIME: return "yyyy-MM-dd'T'HH:mm:ssXXX";
            case COMPLETE:
            default: return "dd/MMM/yy h:mm a";
        }
    }

    @Override
    public DateTimeFormatter formatter() {
        return new Formatter(DateTimeStyle.COMPLETE);
    }

    /** Formats and parses in one style. */
    private static final class Formatter implements DateTimeFormatter {
        /** Further forms an ISO 8601 date-time is read in: with millis, {@code +0100} zones, no zone. */
        private static final String[] ISO_DATE_TIME_ALTERNATIVES = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss"};

        private final DateTimeStyle style;

        Formatter(DateTimeStyle style) {
            this.style = style;
        }

        @Override
        public DateTimeFormatter withStyle(DateTimeStyle style) {
            return new Formatter(style);
        }

        @Override
        public String format(Date date) {
            return format(pattern(style)).format(date);
        }

        @Override
        public Date parse(String text) {
            Date date = parse(text, pattern(style));
            for (int i = 0; date == null && style == DateTimeStyle.ISO_8601_DATE_TIME && i < ISO_DATE_TIME_ALTERNATIVES.length; i++) {
                date = parse(text, ISO_DATE_TIME_ALTERNATIVES[i]);
            }
            if (date == null) {
                throw new IllegalArgumentException("'" + text + "' is no " + style + " (" + pattern(style) + ")");
            }
            return date;
        }

        private static Date parse(String text, String pattern) {
            ParsePosition position = new ParsePosition(0);
            Date date = format(pattern).parse(text.trim(), position);
            return position.getIndex() == text.trim().length() ? date : null;
        }

        private static SimpleDateFormat format(String pattern) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            return format;
        }
    }
}
