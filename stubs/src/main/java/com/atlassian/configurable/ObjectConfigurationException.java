/** Stand-in for Jira's ObjectConfigurationException (API type, only the members the plug-ins call). */
package com.atlassian.configurable;

public class ObjectConfigurationException extends Exception {
    public ObjectConfigurationException(String message) {
        super(message);
    }

    public ObjectConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
