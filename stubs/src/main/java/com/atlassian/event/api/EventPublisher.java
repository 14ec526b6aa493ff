package com.atlassian.event.api;

/** Stand-in for Atlassian Events' EventPublisher (API type, only the members the plug-ins call). */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
