/** Stand-in for SAL's PluginSettingsFactory (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory
{
    /** The settings shared by the whole application. */
    PluginSettings createGlobalSettings();
}
