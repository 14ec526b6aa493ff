/** Stand-in for SAL's TransactionCallback (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T>
{
    T doInTransaction();
}
