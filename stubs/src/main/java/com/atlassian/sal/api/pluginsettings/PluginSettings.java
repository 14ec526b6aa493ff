/** Stand-in for SAL's PluginSettings (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.pluginsettings;

/** Settings stored by the host, kept across restarts. */
public interface PluginSettings
{
    /** @return the stored value (a String, List or Map), or null */
    Object get(String key);

    /** Stores {@code value} (a String, List or Map) and returns the value stored before, or null. */
    Object put(String key, Object value);

    /** Removes the value and returns it, or null. */
    Object remove(String key);
}
