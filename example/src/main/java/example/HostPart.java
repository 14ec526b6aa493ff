package example;

import org.springframework.context.support.GenericApplicationContext;

/**
 * A part of the host with a life of its own (e.g. an outside-server replacement started beside Jira).
 * Implementations are found with {@link java.util.ServiceLoader}: list the class in
 * {@code example/src/main/resources/META-INF/services/example.HostPart}.
 */
public interface HostPart {

    /** Before the host context is refreshed: register more host beans in {@code hostContext}. */
    default void configure(Main host, GenericApplicationContext hostContext) throws Exception {
    }

    /** After the plug-ins are enabled and Jetty serves, before the Jira services start. */
    default void started(Main host) throws Exception {
    }

    /** When the host stops, after the plug-ins are disabled. */
    default void stopping(Main host) throws Exception {
    }
}
