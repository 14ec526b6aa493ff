/** Stand-in for Crowd's embedded User (API type, only the members the plug-ins call). */
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();
}
