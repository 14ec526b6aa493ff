/*
 * Reports whether the plugin license held by the license manager is present and error-free, and
 * builds a status text with its expiry date. isLicenseValid and isATLLicenseValid give the same
 * answer, and getLicenseCheck asks the manager again before reading the license.
 */
package de.galmelin.jira.plugins.sol.licensing;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class LicenseValidityChecker {
    private static final Logger LOG = Logger.getLogger(LicenseValidityChecker.class);
    private static final String INVALID = "Invalid or expired";
    private static final String ATL_VALID_UNTIL = "Atlassian License valid until: ";

    /**
     * Imported from the host application and set once by constructor injection.
     */
    @ComponentImport
    private final transient PluginLicenseManager licenseManager;

    @Autowired
    public LicenseValidityChecker(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isLicenseValid() {
        return isATLLicenseValid();
    }

    public boolean isATLLicenseValid() {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            // A present license counts as valid only when it reports no error.
            return !license.getError().isDefined();
        }
        return false;
    }

    public String getLicenseCheck() {
        if (isLicenseValid() && isATLLicenseValid()) {
            PluginLicense license = licenseManager.getLicense().get();
            // For example "Atlassian License valid until: " followed by the expiry date's string
            // form.
            return ATL_VALID_UNTIL + license.getExpiryDate().get();
        }
        return INVALID;
    }
}
