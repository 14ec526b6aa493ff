package com.atlassian.sal.api.message;

/** Stand-in for SAL's Message (API type, only the members the plug-ins call). */
public interface Message {
}
