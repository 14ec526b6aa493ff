package de.galmelin.jira.plugins.sol.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VersionInfo {

    private static final Logger LOG = Logger.getLogger(VersionInfo.class);

    private static final String GROUP_ID = "de.galmelin.jira.plugins";
    private static final String ARTIFACT_ID = "scheduled-operations-layer";

    private static final Properties PROPERTIES = new Properties();

    public static String getArtifactid() {
        return ARTIFACT_ID;
    }

    /**
     * @param id the property id
     * @return the property's entry
     */
    public static String getEntryById(String id) {
        loadProperties();
        return PROPERTIES.getProperty(id);
    }

    public static String getGroupid() {
        return GROUP_ID;
    }

    public static String getVersion() {
        return getEntryById("version");
    }

    /**
     * For example, "de.galmelin.jira.plugins:scheduled-operations-layer v" followed by the version
     * from pom.properties.
     */
    public static String getVersionInfoString() {
        return getMavenArtifact() + " v" + getVersion();
    }

    public static String getMavenArtifact() {
        return getGroupid() + ":" + getArtifactid();
    }

    /**
     * Joins with a dot, where getMavenArtifact uses a colon.
     */
    public static String getPluginKey() {
        return getGroupid() + "." + getArtifactid();
    }

    /**
     * Loads only while PROPERTIES is empty, so one successful load is reused afterwards. A read
     * error is logged, and getEntryById then returns null, as it does when the resource is absent.
     */
    protected static void loadProperties() {
        if (PROPERTIES.isEmpty()) {
            try (InputStream is = VersionInfo.class.getResourceAsStream("/META-INF/maven/" + GROUP_ID + "/" + ARTIFACT_ID + "/pom.properties")) {
                if (is != null) {
                    PROPERTIES.load(is);
                }
            } catch (IOException e) {
                LOG.error("[TWXC][VersionInfo]: cannot load maven pom properties", e);
            }
        }
    }

    /**
     * Static helper; the private constructor prevents instances.
     */
    private VersionInfo() {
    }
}
