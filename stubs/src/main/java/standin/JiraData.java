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

    // The Jira issue domain (package standin.issue): constants, projects, custom fields, issues, workflow ...
    public List<Constant> issueTypes = new ArrayList<>();
    public List<Constant> statuses = new ArrayList<>();
    public List<Constant> priorities = new ArrayList<>();
    public List<Constant> resolutions = new ArrayList<>();
    /** Status id of a new issue. */
    public String initialStatus;
    /** Priority id of a new issue that names none. */
    public String defaultPriority;
    /** Ids as {@code com.atlassian.jira.event.type.EventType}'s constants (1 created, 2 updated, 6 commented ...). */
    public List<Named> eventTypes = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();
    public List<Issue> issues = new ArrayList<>();
    public List<LinkType> linkTypes = new ArrayList<>();
    /** The one workflow of every issue: its transitions. */
    public List<Transition> transitions = new ArrayList<>();
    public List<Sprint> sprints = new ArrayList<>();
    public List<ProjectRole> projectRoles = new ArrayList<>();
    /**
     * Project permission key (e.g. {@code CREATE_ISSUES}, {@code ADD_COMMENTS}) to who holds it in every project:
     * {@code "group:NAME"}, {@code "role:NAME"} (project role), {@code "user:NAME"}, {@code "anyone"}.
     */
    public Map<String, List<String>> permissions = new LinkedHashMap<>();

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

    /** An issue type, status, priority or resolution: id and name; {@code subTask} marks a sub-task issue type. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Constant {
        public String id;
        public String name;
        public String description = "";
        public boolean subTask;
    }

    /** Something with a numeric id and a name: an event type, a component, a version. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Named {
        public Long id;
        public String name;
    }

    /** A project: its issue types (ids), components and versions. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Project {
        public Long id;
        public String key;
        public String name;
        /** User name of the project lead. */
        public String lead;
        public List<String> issueTypes = new ArrayList<>();
        public List<Named> components = new ArrayList<>();
        public List<Named> versions = new ArrayList<>();
    }

    /**
     * A custom field. {@code type}: text, readonly, date, datetime, user, select, multiselect, cascading, sprint.
     * Options (select, multiselect, cascading) have ids unique over all fields; a cascading option has children.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomField {
        /** e.g. {@code customfield_10000} */
        public String id;
        public String name;
        public String type;
        public String description = "";
        public List<Option> options = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Option {
        public Long id;
        public String value;
        public List<Option> children = new ArrayList<>();
    }

    /**
     * An issue. Constants by id, users by name, components and versions by name, dates ISO 8601. Custom field
     * values by field id: text; {@code yyyy-MM-dd} (date); ISO date-time; user name; option value (select); a
     * list of option values (multiselect); [parent, child] values (cascading); a list of sprint ids (sprint).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Issue {
        public Long id;
        public String key;
        /** Project key. */
        public String project;
        public String issueType;
        /** Key of the parent of a sub-task. */
        public String parent;
        public String summary;
        public String description;
        public String environment;
        public String status;
        public String priority;
        public String resolution;
        public String reporter;
        public String assignee;
        public String created;
        public String updated;
        public String dueDate;
        public List<String> components = new ArrayList<>();
        public List<String> fixVersions = new ArrayList<>();
        public List<String> versions = new ArrayList<>();
        public List<String> labels = new ArrayList<>();
        public Map<String, Object> customFields = new LinkedHashMap<>();
        public List<Comment> comments = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Comment {
        /** User name. */
        public String author;
        public String body;
        public String created;
    }

    /** An issue link type: {@code source outward destination}, {@code destination inward source}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LinkType {
        public Long id;
        public String name;
        public String inward;
        public String outward;
    }

    /**
     * A workflow transition from any of the statuses {@code from} (ids; empty: from every status) to {@code to};
     * {@code event}: the id of the event type it fires (default 13, generic event); {@code resolution}: the
     * resolution id it sets ({@code ""} clears it; none leaves it).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Transition {
        public int id;
        public String name;
        public List<String> from = new ArrayList<>();
        public String to;
        public Long event;
        public String resolution;
    }

    /** A sprint of Jira Software; {@code state}: FUTURE, ACTIVE or CLOSED. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Sprint {
        public Long id;
        public String name;
        public String state = "FUTURE";
    }

    /** A project role; {@code members}: project key to user names ({@code "group:NAME"} for a group's users). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProjectRole {
        public Long id;
        public String name;
        public String description = "";
        public Map<String, List<String>> members = new LinkedHashMap<>();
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
