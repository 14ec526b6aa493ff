package standin;

import com.atlassian.jira.config.properties.ApplicationProperties;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in host: Jira's {@code ApplicationProperties}. Knows {@code jira.baseurl} (the host's base URL, e.g.
 * {@code http://localhost:2990/jira}) and {@code jira.title}; other keys read null.
 */
@Component
public class JiraApplicationProperties implements ApplicationProperties {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public JiraApplicationProperties(HostSettings hostSettings) {
        properties.put("jira.baseurl", hostSettings.getBaseUrl());
        properties.put("jira.title", "Jira");
    }

    @Override
    public String getString(String key) {
        return properties.get(key);
    }
}
