/** Stand-in host: a dashboard (Jira's {@code PortalPage}) of the data file. */
package standin;

import com.atlassian.jira.portal.PortalPage;

public class StandinDashboard extends StandinSharedEntity implements PortalPage {
    public StandinDashboard(JiraData.SharedEntity e) {
        super(e);
    }
}
