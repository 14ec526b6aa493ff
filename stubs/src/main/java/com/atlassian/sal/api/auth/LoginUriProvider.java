/** Stand-in for SAL's LoginUriProvider (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider
{
    /** The URI of the sign-in page that leads back to {@code returnUri}. */
    URI getLoginUri(URI returnUri);
}
