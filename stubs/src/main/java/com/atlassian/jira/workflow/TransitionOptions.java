/** Stand-in for Jira's TransitionOptions (API type; only the members the plug-ins call). */
package com.atlassian.jira.workflow;

public final class TransitionOptions
{
    private static final TransitionOptions DEFAULTS = new TransitionOptions();

    private TransitionOptions()
    {
    }

    /** The options of a plain transition: conditions, validators and permissions all apply. */
    public static TransitionOptions defaults()
    {
        return DEFAULTS;
    }
}
