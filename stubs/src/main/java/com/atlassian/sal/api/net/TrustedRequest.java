/** Stand-in for SAL's TrustedRequest (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.net;

public interface TrustedRequest extends Request
{
    /** Authenticates the request as {@code username} by a trusted token for {@code hostname}. */
    void addTrustedTokenAuthentication(String hostname, String username);
}
