/** Stand-in for Jira's EntityNotFoundException (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc;

public class EntityNotFoundException extends Exception {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
