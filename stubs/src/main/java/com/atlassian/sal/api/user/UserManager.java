/** Stand-in for SAL's UserManager (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    /** The key of the user signed in with {@code request}, or null for an anonymous request. */
    UserKey getRemoteUserKey(HttpServletRequest request);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
