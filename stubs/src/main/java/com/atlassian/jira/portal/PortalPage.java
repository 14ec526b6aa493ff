/** Stand-in for Jira's PortalPage (a dashboard) (API type, only the members the plug-ins call). */
package com.atlassian.jira.portal;

import com.atlassian.jira.sharing.SharedEntity;

public interface PortalPage extends SharedEntity {
}
