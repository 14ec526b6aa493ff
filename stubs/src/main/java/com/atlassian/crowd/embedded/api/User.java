package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's embedded User (API type, only the members the plug-ins call). */
public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();
}
