/** Stand-in host: where the host runs (port, context path, home directory); a bean of the host's context. */
package standin;

import java.io.File;

public class HostSettings {
    private final int port;
    private final String contextPath;
    private final File home;

    public HostSettings(int port, String contextPath, File home) {
        this.port = port;
        this.contextPath = contextPath;
        this.home = home;
    }

    /** The host's home directory ({@code -Djira.home}). */
    public File getHome() {
        return home;
    }

    /** e.g. {@code http://localhost:2990/jira} */
    public String getBaseUrl() {
        return "http://localhost:" + port + contextPath;
    }
}
