/** Stand-in for Jira Software's (GreenHopper) ServiceOutcome (API type; only the members the plug-ins call). */
package com.atlassian.greenhopper.service;

public interface ServiceOutcome<T>
{
    boolean isValid();

    /** The value of a valid outcome. */
    T get();
}
