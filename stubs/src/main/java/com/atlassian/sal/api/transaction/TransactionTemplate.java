/** Stand-in for SAL's TransactionTemplate (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate
{
    /** Runs {@code callback} in a transaction and returns its result. */
    <T> T execute(TransactionCallback<T> callback);
}
