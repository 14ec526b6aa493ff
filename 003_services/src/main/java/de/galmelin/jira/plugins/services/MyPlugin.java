/*
 * An empty class with a single no-argument constructor and no state or behaviour.
 */
package de.galmelin.jira.plugins.services;

public class MyPlugin {
    public MyPlugin() {

    }
}
