/** Stand-in for the plug-in framework's PluginDisablingEvent (API type, only the members the plug-ins call). */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisablingEvent {
    private final Plugin plugin;

    public PluginDisablingEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
