/** Stand-in for UPM's LicenseError (API type, only the members the plug-ins call). */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    USER_MISMATCH
}
