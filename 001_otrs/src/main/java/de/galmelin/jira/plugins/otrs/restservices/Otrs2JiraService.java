/*
 * Exposes an unauthenticated GET endpoint under the "info" path that always returns the string 1.
 */
package de.galmelin.jira.plugins.otrs.restservices;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/info")
public class Otrs2JiraService {
    
    @GET
    @AnonymousAllowed
    public String getInfoString() {
        return "1";
    }
}
