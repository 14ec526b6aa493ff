/** Stand-in for Jira's ServiceResultImpl, the base of the service results: valid when its error collection holds no error (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public class ServiceResultImpl {
    private final ErrorCollection errorCollection;

    public ServiceResultImpl(ErrorCollection errorCollection) {
        this.errorCollection = errorCollection;
    }

    public boolean isValid() {
        return errorCollection == null
                || (errorCollection.getErrorMessages().isEmpty() && errorCollection.getErrors().isEmpty());
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
