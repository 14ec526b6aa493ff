/*
 * Contract for REST calls made through a stored account, addressed by its id: get and delete take
 * URL parameters, post and put take a payload, and each returns the response text; isAccountValid
 * checks whether a user may use an account.
 */
package de.galmelin.jira.plugins.sol.services.api;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

@PublicApi
public interface SolRestCallService {

    public String get(String accountId, String targetPath, Map<String, String> urlParams) throws Exception;
    public String post(String accountId, String targetPath, String payload) throws Exception;
    public String put(String accountId, String targetPath, String payload) throws Exception;
    public String delete(String accountId, String path, Map<String, String> urlParams) throws Exception;
    public boolean isAccountValid(ApplicationUser user, String accountId) throws Exception;
}
