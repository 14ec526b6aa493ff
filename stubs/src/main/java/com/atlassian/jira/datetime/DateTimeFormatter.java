/** Stand-in for Jira's DateTimeFormatter (API type; only the members the plug-ins call). */
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter
{
    /** A formatter of the same zone and locale using {@code style}. */
    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);

    /** @throws IllegalArgumentException when {@code text} does not match the style */
    Date parse(String text);
}
