/** Stand-in for Jira Software's (GreenHopper) Sprint (API type; only the members the plug-ins call). */
package com.atlassian.greenhopper.service.sprint;

public interface Sprint
{
    Long getId();

    boolean isClosed();
}
