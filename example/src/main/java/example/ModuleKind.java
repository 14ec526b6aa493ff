package example;

import org.w3c.dom.Element;

/**
 * A kind of plug-in module the host serves (one element name of {@code atlassian-plugin.xml}, e.g. {@code rest}).
 * Implementations are found with {@link java.util.ServiceLoader}: list the class in
 * {@code example/src/main/resources/META-INF/services/example.ModuleKind}.
 */
public interface ModuleKind {

    /** The descriptor element this kind serves, e.g. {@code "rest"}, {@code "servlet"}, {@code "webwork1"}. */
    String element();

    /**
     * Installs one module of a plug-in. Called after the plug-in's Spring context is up (components created,
     * entities migrated, upgrade tasks run) and before Jetty starts; add servlets and filters to
     * {@link Main#getWebContext()}.
     */
    void install(Main host, LoadedPlugin plugin, Element module) throws Exception;
}
