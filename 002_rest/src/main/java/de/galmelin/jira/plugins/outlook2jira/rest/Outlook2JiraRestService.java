package de.galmelin.jira.plugins.outlook2jira.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base REST service
 */
@Path("/")
public class Outlook2JiraRestService {

    /** service to determine the plugin license status */
    private final PluginLicenseManager licenseManager;

    /** Constant to be returned for a missing license */
    private final String LICENSE_INFO_NO_LICENSE    = "NO_LICENSE";

    /** Valid evaluation or full license */
    private final String LICENSE_INFO_VALID_LICENSE = "VALID_LICENSE";

    /**  Version Info */
    private final String version = "1.6.1";

    /**
     * Initialize this class and inject required services
     *
     * @param licenseManager - handle for the UPM LicenseManager
     */
    public Outlook2JiraRestService(final PluginLicenseManager licenseManager){
        this.licenseManager = licenseManager;
    }

    /**
     * Anonymous license status; an expired full license is reported as valid ("1")
     */
    @GET
    @Path("/info")
    @AnonymousAllowed
    @Produces(MediaType.TEXT_PLAIN)
    public String getInfoString() {
        // An expired full license (status "2") is reported here as "1", so anonymous callers only
        // ever see "0" or "1".
        return getLicenseStatus().equals("2") ? "1" : getLicenseStatus();
    }

    /**
     * Get the license status, license info and version of the plugin
     * @return - Status of the OLJL = "outlook / jira" plugin
     */
    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMessage() {
        String licenseInfo = LICENSE_INFO_VALID_LICENSE;
        final String status = getLicenseStatus();
        // Only status "1" keeps VALID_LICENSE; otherwise the info is the license error name, or
        // NO_LICENSE when none is installed.
        if(!status.equals("1")) {
            licenseInfo = getLicenseInfo();
        }
        return Response.ok(new Outlook2JiraModel(getLicenseStatus(), licenseInfo, version)).build();
    }

    /**
     * Determine if there's a valid active license for the plugin
     * @return String 1 if there's a valid license, 2 for an expired non-evaluation license, otherwise 0
     */
    private String getLicenseStatus() {
        String result = "0";

        if (licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = licenseManager.getLicense().get();

            if(!pluginLicense.getError().isDefined()) {
                // Any license without an error is valid, including evaluation licenses.
                result = "1";

            } else if(pluginLicense.getError().get().name().equals(LicenseError.EXPIRED.name())) {
                // Only an expired full license gets "2"; an expired evaluation license counts as
                // no license.
                if(!pluginLicense.isEvaluation()) {
                    result = "2";
                } else {
                    result = "0";
                }
            } else {
                // Every other license error maps to "0".
                result = "0";
            }
        }
        return result;
    }

    /**
     * Just return a string with license if license is available
     * @return licenseInfo String with general licenseInfo Message
     */
    private String getLicenseInfo() {
        String result = LICENSE_INFO_NO_LICENSE;

        if (licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = licenseManager.getLicense().get();

            // A license without an error keeps NO_LICENSE, but getMessage only calls this when the
            // status is not "1".
            if(pluginLicense.getError().isDefined()) {
                // This is the LicenseError constant name, e.g. "EXPIRED".
                result = pluginLicense.getError().get().name();
            }
        }
        return result;
    }
}
