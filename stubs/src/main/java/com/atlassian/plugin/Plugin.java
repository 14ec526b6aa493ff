/** Stand-in for the Atlassian plug-in framework's Plugin (API type, only the members the plug-ins call). */
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
