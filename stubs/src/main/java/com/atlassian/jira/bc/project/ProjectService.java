/** Stand-in for Jira's ProjectService (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectService {
    GetProjectResult getProjectByKey(String key);

    /** The outcome of a project look-up: valid when the project exists, else the errors why there is none. */
    class GetProjectResult extends ServiceResultImpl {
        public GetProjectResult(ErrorCollection errorCollection) {
            super(errorCollection);
        }
    }
}
