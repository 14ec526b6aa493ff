package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseError (API type, only the members the plug-ins call). */
public enum LicenseError {
    EXPIRED,
    USER_MISMATCH,
    VERSION_MISMATCH
}
