package standin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import org.springframework.stereotype.Component;

/** Stand-in host: SAL's {@code ApplicationProperties}; the base URL is the host's, e.g. {@code http://localhost:2990/jira}. */
@Component
public class SalApplicationProperties implements ApplicationProperties {
    private final HostSettings hostSettings;

    public SalApplicationProperties(HostSettings hostSettings) {
        this.hostSettings = hostSettings;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return hostSettings.getBaseUrl();
    }
}
