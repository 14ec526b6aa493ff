/*
 * Installs a 'servlet' module: it loads the named class through the plug-in's class loader, reuses
 * the plug-in's single bean of that type or builds one, and wraps it so that it runs with the
 * plug-in's loader as the thread's context class loader. One Jetty holder is then mapped at each
 * <url-pattern> under /plugins/servlet, after the host's shared web pages are installed.
 */
package example;

import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import java.io.IOException;

/**
 * {@code <servlet key class><url-pattern>...</url-pattern></servlet>} modules: served under
 * {@code /plugins/servlet/<url-pattern>}. The servlet is the plug-in's bean of its class (e.g. a {@code @Named}
 * servlet), or else created by the plug-in's Spring context (constructor injection: {@code @Inject},
 * {@code @Autowired} or the only constructor); Jetty {@code init}s it with the module's {@code <init-param>}s. It
 * runs with the plug-in's class loader as the thread's context class loader.
 */
public class ServletModules implements ModuleKind {
    private static final Logger LOG = LoggerFactory.getLogger(ServletModules.class);
    public static final String PATH = "/plugins/servlet";

    @Override
    public String element() {
        return "servlet";
    }

    @Override
    public void install(Main host, LoadedPlugin plugin, Element module) throws Exception {
        WebPages.of(host);
        Class<?> type = Class.forName(module.getAttribute("class"), true, plugin.getClassLoader());
        String[] beans = plugin.getContext().getBeanNamesForType(type);
        // This follows the same rule as for REST classes: a single bean of the type is reused,
        // otherwise a new instance is autowired by constructor. The cast throws ClassCastException
        // when the class is not a Servlet.
        Object servlet = beans.length == 1 ? plugin.getContext().getBean(beans[0])
                : plugin.getContext().getAutowireCapableBeanFactory()
                        .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        ServletHolder holder = new ServletHolder(plugin.getKey() + ":" + module.getAttribute("key"),
                new PluginServlet((Servlet) servlet, plugin.getClassLoader()));
        for (Element p : LoadedPlugin.children(module, "init-param")) {
            // A missing param-name or param-value child becomes null through text().
            holder.setInitParameter(text(p, "param-name"), text(p, "param-value"));
        }
        for (Element pattern : LoadedPlugin.children(module, "url-pattern")) {
            String path = pattern.getTextContent().trim();
            host.getWebContext().getServletHandler().addServletWithMapping(holder,
                    PATH + (path.startsWith("/") ? path : "/" + path));
            LOG.info("Servlet " + plugin.getKey() + ":" + module.getAttribute("key") + ": " + PATH + path);
        }
    }

    private static String text(Element parent, String child) {
        // Returns the trimmed text of the child that LoadedPlugin.child finds, or null when it
        // finds none.
        Element e = LoadedPlugin.child(parent, child);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The plug-in's servlet, run with the plug-in's class loader as the thread's context class loader. */
    private static final class PluginServlet implements Servlet {
        private final Servlet servlet;
        private final ClassLoader classLoader;

        PluginServlet(Servlet servlet, ClassLoader classLoader) {
            this.servlet = servlet;
            this.classLoader = classLoader;
        }

        @Override
        public void init(ServletConfig config) throws ServletException {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            // The previous loader is restored in finally, so the container's thread gets its own
            // loader back even when init throws.
            thread.setContextClassLoader(classLoader);
            try {
                servlet.init(config);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }

        @Override
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            // The swap and restore happen around every request, as around init; the thread keeps
            // the plug-in's loader only while the plug-in's servlet runs.
            thread.setContextClassLoader(classLoader);
            try {
                servlet.service(req, res);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }

        @Override
        public ServletConfig getServletConfig() {
            return servlet.getServletConfig();
        }

        @Override
        public String getServletInfo() {
            return servlet.getServletInfo();
        }

        @Override
        public void destroy() {
            // destroy, getServletConfig and getServletInfo are passed straight through without
            // switching the context class loader.
            servlet.destroy();
        }
    }
}
