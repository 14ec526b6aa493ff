/** Stand-in for Jira's PagerFilter (API type; only the members the plug-ins call). */
package com.atlassian.jira.web.bean;

/** Which page of search results to return. */
public final class PagerFilter
{
    private static final PagerFilter UNLIMITED = new PagerFilter();

    private PagerFilter()
    {
    }

    /** A pager that returns every result. */
    public static PagerFilter getUnlimitedFilter()
    {
        return UNLIMITED;
    }
}
