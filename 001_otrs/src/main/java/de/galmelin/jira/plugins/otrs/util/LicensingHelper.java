package de.galmelin.jira.plugins.otrs.util;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.log4j.Logger;

/**
 * Reads the plugin's license through the Universal Plugin Manager.
 */
public class LicensingHelper {

	private static final Logger LOG = Logger.getLogger(LicensingHelper.class);

	private final PluginLicenseManager pluginLicenseManager;

	public LicensingHelper(final PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	/**
	 * True only if a license is installed for this plugin and UPM reports no error for it (such as
	 * an expired license or a user limit that is exceeded).
	 */
	public boolean isLicensed() {
		boolean licensed = false;
		if (pluginLicenseManager.getLicense().isDefined()) {
			final PluginLicense license = pluginLicenseManager.getLicense().get();
			licensed = !license.getError().isDefined();
		}
		LOG.debug("[isLicensed] " + licensed);
		return licensed;
	}
}
