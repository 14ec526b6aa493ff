/** Stand-in for OpenSymphony's PropertySet (API type, only the members the plug-ins call). */
package com.opensymphony.module.propertyset;

public interface PropertySet {
    boolean exists(String key);

    String getString(String key);
}
