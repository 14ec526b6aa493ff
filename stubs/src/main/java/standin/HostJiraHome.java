package standin;

import com.atlassian.jira.config.util.JiraHome;
import org.springframework.stereotype.Component;

import java.io.File;

/** Stand-in host: Jira's {@code JiraHome}, the host's home directory ({@code -Djira.home}, default {@code target/jira-home}). */
@Component
public class HostJiraHome implements JiraHome {
    private final File home;

    public HostJiraHome(HostSettings hostSettings) {
        this.home = hostSettings.getHome().getAbsoluteFile();
    }

    /** The home directory, created when missing. */
    public File getHome() {
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new IllegalStateException("Cannot create Jira home " + home);
        }
        return home;
    }

    @Override
    public String getHomePath() {
        return getHome().getPath();
    }
}
