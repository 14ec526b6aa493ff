/*
 * Installs a 'rest' module by scanning the plug-in for @Path and @Provider classes and serving
 * them with a single Jersey 1 servlet mapped at both the versioned and the 'latest' path. The
 * servlet container hands Jersey a SpringComponents factory, which answers only for the scanned
 * classes and looks up or builds each one once, caching it in a map. Jackson's JAXB-aware JSON
 * provider is added as a ready instance and WADL is turned off. SignInRequired attaches a request
 * check to each resource method that is not marked as open to anonymous callers.
 */
package example;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code <rest path="/x" version="1.0">} modules: the plug-in's {@code @Path} resources and {@code @Provider}s (of
 * the module's {@code <package>}s, else of the whole plug-in) served with Jersey 1 and Jackson 1 JSON (JAXB
 * annotations honoured) under {@code /rest/x/1.0} and {@code /rest/x/latest}. Resources and providers are the
 * plug-in's beans of their class, or else created once by the plug-in's Spring context (constructor injection). A resource method without {@code @AnonymousAllowed}
 * (on it or its class) answers 401 to an anonymous caller.
 */
public class RestModules implements ModuleKind {
    private static final Logger LOG = LoggerFactory.getLogger(RestModules.class);

    @Override
    public String element() {
        return "rest";
    }

    @Override
    public void install(Main host, LoadedPlugin plugin, Element module) throws Exception {
        String path = module.getAttribute("path");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String version = module.getAttribute("version");
        // The trimmed text of each <package> child narrows the scan. With no such children,
        // findAnnotated falls back to the plug-in's top-level packages.
        List<String> packages = new ArrayList<>();
        for (Element p : LoadedPlugin.children(module, "package")) {
            packages.add(p.getTextContent().trim());
        }
        Set<Class<?>> classes = new HashSet<>();
        for (String name : PluginScanner.findAnnotated(plugin, packages, Path.class, Provider.class)) {
            // Each class is loaded and initialised through the plug-in's class loader, because the
            // names come from the plug-in's own root.
            classes.add(Class.forName(name, true, plugin.getClassLoader()));
        }
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        // The JSON provider is given as an instance rather than as a scanned class, so
        // SpringComponents is never asked to build it.
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        // The authentication context is looked up once, at install time, and every filter the
        // factory creates shares it.
        config.getResourceFilterFactories().add(new SignInRequired(host.getComponent(JiraAuthenticationContext.class)));

        // One holder, named '<pluginKey>:<moduleKey>', serves both mappings, so the versioned and
        // the latest URLs share one Jersey application and one set of resource instances.
        ServletHolder holder = new ServletHolder(plugin.getKey() + ":" + module.getAttribute("key"),
                new PluginServletContainer(config, plugin, classes));
        host.getWebContext().getServletHandler().addServletWithMapping(holder, "/rest" + path + "/" + version + "/*");
        host.getWebContext().getServletHandler().addServletWithMapping(holder, "/rest" + path + "/latest/*");
        LOG.info("REST " + plugin.getKey() + ": /rest" + path + "/" + version + " (and latest), " + classes.size()
                + " classes");
    }

    /** Jersey's servlet, with the plug-in's classes created by the plug-in's Spring context. */
    private static final class PluginServletContainer extends ServletContainer {
        /**
         * These fields are transient because servlets are Serializable; they only feed initiate.
         */
        private final transient LoadedPlugin plugin;
        private final transient Set<Class<?>> classes;

        PluginServletContainer(ResourceConfig config, LoadedPlugin plugin, Set<Class<?>> classes) {
            super(config);
            this.plugin = plugin;
            this.classes = classes;
        }

        @Override
        protected void initiate(ResourceConfig rc, WebApplication wa) {
            // Jersey calls initiate when the servlet starts. Passing SpringComponents makes Jersey
            // ask it for each component class, and Jersey builds the class itself when the factory
            // returns null.
            wa.initiate(rc, new SpringComponents(plugin, classes));
        }
    }

    /** Creates each of the plug-in's resources and providers once, with constructor injection. */
    private static final class SpringComponents implements IoCComponentProviderFactory {
        private final LoadedPlugin plugin;
        private final Set<Class<?>> classes;
        /**
         * A cache per class, so each resource or provider is looked up or built only once however
         * often Jersey asks for it. A ConcurrentHashMap is used because getInstance may run on
         * several request threads at once.
         */
        private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

        SpringComponents(LoadedPlugin plugin, Set<Class<?>> classes) {
            this.plugin = plugin;
            this.classes = classes;
        }

        @Override
        public IoCComponentProvider getComponentProvider(Class<?> c) {
            return getComponentProvider(null, c);
        }

        @Override
        public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
            // null leaves any class outside the scanned set to Jersey's own construction.
            if (!classes.contains(c)) {
                return null;
            }
            // Singleton scope makes Jersey hold one instance for the application's lifetime, and
            // getInjectableInstance hands that instance back unchanged.
            return new IoCManagedComponentProvider() {
                @Override
                public ComponentScope getScope() {
                    return ComponentScope.Singleton;
                }

                @Override
                public Object getInjectableInstance(Object o) {
                    return o;
                }

                @Override
                public Object getInstance() {
                    // An existing bean is reused only when exactly one bean has the class's type.
                    // With no such bean, or with several, a fresh object is built by constructor
                    // autowiring with the dependency check off; e.g. two beans of type R lead to a
                    // third, new R rather than a choice between the two.
                    return instances.computeIfAbsent(c, k -> {
                        String[] beans = plugin.getContext().getBeanNamesForType(k);
                        return beans.length == 1 ? plugin.getContext().getBean(beans[0])
                                : plugin.getContext().getAutowireCapableBeanFactory()
                                        .createBean(k, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                    });
                }
            };
        }
    }

    /** 401 for an anonymous caller of a resource method that is not {@code @AnonymousAllowed}. */
    private static final class SignInRequired implements ResourceFilterFactory {
        private final JiraAuthenticationContext auth;

        SignInRequired(JiraAuthenticationContext auth) {
            this.auth = auth;
        }

        @Override
        public List<ResourceFilter> create(AbstractMethod am) {
            // A method marked @AnonymousAllowed, or a method on a class so marked, gets no filter,
            // and null means no filters for that method.
            if (am.isAnnotationPresent(AnonymousAllowed.class)
                    || am.getResource().getResourceClass().isAnnotationPresent(AnonymousAllowed.class)) {
                return null;
            }
            // Runs on each request before the resource method. When no user is logged in, the call
            // stops with a 401 that carries the Basic challenge and a plain-text body.
            ContainerRequestFilter check = request -> {
                if (auth.getLoggedInUser() == null) {
                    throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                            .header("WWW-Authenticate", BasicAuthFilter.CHALLENGE)
                            .entity("Sign in required").type("text/plain").build());
                }
                return request;
            };
            return Collections.singletonList(new ResourceFilter() {
                @Override
                public ContainerRequestFilter getRequestFilter() {
                    return check;
                }

                @Override
                public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }
}
