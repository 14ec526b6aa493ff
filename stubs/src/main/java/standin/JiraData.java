/* Stand-in host: the model of the JSON data file (stubs/jira-data.json or -Djira.data=FILE) seeding the stand-in Jira. */
package standin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in host: the model of the JSON data file that seeds the stand-in Jira ({@code stubs/jira-data.json},
 * or the file named by {@code -Djira.data=FILE}). Read with Jackson 1; one public field per top-level section.
 * <p>
 * To extend: add a field for a new section (and a nested class for its entries) here; sections the model
 * does not know yet are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraData {
    /** Classpath resource of the shipped data file. */
    public static final String DEFAULT_RESOURCE = "jira-data.json";

    public List<User> users = new ArrayList<>();
    public List<String> groups = new ArrayList<>();
    public List<SharedEntity> dashboards = new ArrayList<>();
    /** Id of the system default dashboard (one of {@link #dashboards}). */
    public Long systemDefaultDashboard;
    public List<SharedEntity> filters = new ArrayList<>();
    public List<Service> services = new ArrayList<>();

    /** A user: signs in with name and password; admins are members of jira-administrators. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public String name;
        /** Defaults to the name. */
        public String key;
        public String displayName;
        public String email;
        public String password;
        public List<String> groups = new ArrayList<>();
    }

    /**
     * A dashboard or a filter. {@code sharedWith} entries: {@code "global"} (every user), {@code "group:NAME"};
     * an empty list keeps it private to its owner. {@code favouriteOf}: names of the users having it as favourite.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SharedEntity {
        public Long id;
        public String name;
        public String description = "";
        /** User name of the owner; null for the system default dashboard. */
        public String owner;
        public List<String> sharedWith = new ArrayList<>();
        public List<String> favouriteOf = new ArrayList<>();
        /** Filter only: the JQL text. */
        public String jql;
    }

    /** A Jira service run by the host: its class, delay between runs in seconds, and properties. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Service {
        public String name;
        @JsonProperty("class")
        public String className;
        public long delay = 60;
        public Map<String, String> properties = new LinkedHashMap<>();
    }

    /** Reads the file named by {@code -Djira.data}, else the shipped {@code jira-data.json} from the classpath. */
    public static JiraData load() {
        String file = System.getProperty("jira.data");
        try {
            if (file != null && !file.isEmpty()) {
                return load(new File(file));
            }
            try (InputStream in = JiraData.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("No " + DEFAULT_RESOURCE + " on the classpath");
                }
                return new ObjectMapper().readValue(in, JiraData.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read Jira data " + (file != null ? file : DEFAULT_RESOURCE), e);
        }
    }

    public static JiraData load(File file) throws IOException {
        return new ObjectMapper().readValue(file, JiraData.class);
    }
}
