/** Stand-in for UPM's PluginLicense (API type, only the members the plug-ins call). */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();

    Option<DateTime> getExpiryDate();
}
