package de.galmelin.jira.plugins.outlook2jira.rest;

/**
 * Status answer of the REST service, sent as JSON
 */
public class Outlook2JiraModel {

    /** "1" valid license, "2" expired full license, otherwise "0" */
    private String status;

    /** VALID_LICENSE, NO_LICENSE or the name of the license error */
    private String licenseInfo;

    /** Version of the plugin */
    private String version;

    public Outlook2JiraModel() {
    }

    public Outlook2JiraModel(String status, String licenseInfo, String version) {
        this.status = status;
        this.licenseInfo = licenseInfo;
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
