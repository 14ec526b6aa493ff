/** Stand-in for SAL's Message (API type, only the members the plug-ins call). */
package com.atlassian.sal.api.message;

public interface Message {
}
