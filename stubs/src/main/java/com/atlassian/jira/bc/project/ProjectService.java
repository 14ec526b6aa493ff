/** Stand-in for Jira's ProjectService (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectService {
    GetProjectResult getProjectByKey(String key);

    /** A project, or the errors why there is none. */
    class GetProjectResult extends ServiceResultImpl {
        private final Project project;

        public GetProjectResult(ErrorCollection errorCollection, Project project) {
            super(errorCollection);
            this.project = project;
        }

        public Project getProject() {
            return project;
        }
    }
}
