package com.atlassian.plugin;

/** Stand-in for the Atlassian plug-in framework's Plugin (API type, only the members the plug-ins call). */
public interface Plugin {
    String getKey();
}
