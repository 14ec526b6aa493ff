/** Stand-in host: Jira's {@code JiraAuthenticationContext}; the signed-in user of the current thread (request or job). */
package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import org.springframework.stereotype.Component;

@Component
public class ThreadAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();
    private volatile I18nHelper i18nHelper;

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        this.user.set(user);
    }

    @Override
    public void clearLoggedInUser() {
        user.remove();
    }

    /** Host hook: the helper that reads the texts of the plug-ins' i18n resources. */
    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }
}
