/** Stand-in for Jira's EventTypeManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager
{
    EventType getEventType(Long id);

    Collection<EventType> getEventTypes();
}
