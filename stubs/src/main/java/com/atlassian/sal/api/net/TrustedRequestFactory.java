/** Stand-in for SAL's TrustedRequestFactory (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.net;

public interface TrustedRequestFactory<T extends TrustedRequest>
{
    T createTrustedRequest(Request.MethodType methodType, String url);
}
