package example;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import standin.HostSettings;
import standin.JiraData;
import standin.Users;

import javax.servlet.DispatcherType;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The stand-in Jira host: reads the data file and creates the host services (the Spring host context: the
 * {@code @Component} classes of package {@code standin}, plus the {@link JiraData} and {@link HostSettings} beans),
 * loads every plug-in on the classpath ({@link PluginLoader}), serves {@code /jira} on Jetty (HTTP Basic sign-in),
 * enables the plug-ins, and runs the data file's Jira services ({@link JiraServices}).
 * <p>
 * {@code java example.Main} with {@code -Djira.port} (default 2990), {@code -Djira.home} (default
 * {@code target/jira-home}), {@code -Djira.data=FILE} (default: the shipped {@code jira-data.json}).
 * Tests: {@code new Main().port(0).home(dir).data(data).override(Type.class, instance).start()}, then {@link #stop()}.
 */
public class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);
    public static final String CONTEXT_PATH = "/jira";
    /** Jersey logs through java.util.logging; kept here so that the level set stays. */
    private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("com.sun.jersey");

    private int port = Integer.getInteger("jira.port", 2990);
    private File home = new File(System.getProperty("jira.home", "target/jira-home"));
    private File dataFile = System.getProperty("jira.data") == null ? null : new File(System.getProperty("jira.data"));
    private JiraData givenData;
    private final Map<Class<?>, Object> overrides = new LinkedHashMap<>();
    private final List<HostPart> parts = new ArrayList<>();

    private JiraData data;
    private HostSettings settings;
    private GenericApplicationContext hostContext;
    private Server server;
    private ServletContextHandler webContext;
    private PluginLoader plugins;
    private JiraServices services;

    public static void main(String[] args) throws Exception {
        Main main = new Main();
        main.start();
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "jira-stop"));
        main.server.join();
    }

    /** Port to serve on; 0 picks a free one. */
    public Main port(int port) {
        this.port = port;
        return this;
    }

    /** The host's home directory (plug-in databases, upgrade build numbers ...). */
    public Main home(File home) {
        this.home = home;
        return this;
    }

    /** Data to seed the stand-in from (e.g. a data file a test changed after loading it). */
    public Main data(JiraData data) {
        this.givenData = data;
        return this;
    }

    /** Replaces a host service before the plug-ins load (e.g. a test's licence manager); the primary bean of its type. */
    public <T> Main override(Class<T> type, T instance) {
        overrides.put(type, instance);
        return this;
    }

    /** Starts the host; on failure, what was started is stopped again. */
    public synchronized Main start() throws Exception {
        try {
            return doStart();
        } catch (Exception | Error e) {
            stop();
            throw e;
        }
    }

    private Main doStart() throws Exception {
        JERSEY_LOG.setLevel(java.util.logging.Level.WARNING);
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        home.mkdirs();
        data = givenData != null ? givenData : dataFile != null ? JiraData.load(dataFile) : JiraData.load();
        settings = new HostSettings(port, CONTEXT_PATH, home.getAbsoluteFile());
        for (HostPart part : ServiceLoader.load(HostPart.class, Main.class.getClassLoader())) {
            parts.add(part);
        }

        hostContext = new GenericApplicationContext();
        hostContext.setClassLoader(Main.class.getClassLoader());
        hostContext.setDisplayName("Jira stand-in host");
        hostContext.registerBean(JiraData.class, () -> data);
        hostContext.registerBean(HostSettings.class, () -> settings);
        hostContext.registerBean(Main.class, () -> this);
        new ClassPathBeanDefinitionScanner(hostContext).scan("standin");
        for (Map.Entry<Class<?>, Object> o : overrides.entrySet()) {
            registerOverride(o.getKey(), o.getValue());
        }
        for (HostPart part : parts) {
            part.configure(this, hostContext);
        }
        hostContext.refresh();
        ComponentAccessor.initialise(type -> hostContext.getBeanProvider(type).getIfAvailable());

        server = new Server(port);
        webContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        webContext.setContextPath(CONTEXT_PATH);
        webContext.addFilter(new FilterHolder(new BasicAuthFilter(getComponent(Users.class),
                getComponent(JiraAuthenticationContext.class))), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(webContext);

        plugins = new PluginLoader(this);
        plugins.loadAll();
        server.start();
        plugins.enableAll();
        for (HostPart part : parts) {
            part.started(this);
        }
        services = new JiraServices(this);
        services.startAll(data.services);
        LOG.info("Jira stand-in serves " + getBaseUrl() + " (home " + settings.getHome() + ")");
        return this;
    }

    private <T> void registerOverride(Class<T> type, Object instance) {
        hostContext.registerBean("override:" + type.getName(), type, () -> type.cast(instance),
                bd -> bd.setPrimary(true));
    }

    /** Stops the services, disables the plug-ins, stops Jetty and the host context. */
    public synchronized void stop() {
        if (hostContext == null) {
            parts.forEach(this::stopPart);
            parts.clear();
            return;
        }
        try {
            if (services != null) {
                services.stopAll();
            }
            if (plugins != null) {
                plugins.disableAll();
            }
            parts.forEach(this::stopPart);
            parts.clear();
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            LOG.error("Host did not stop cleanly", e);
        } finally {
            hostContext.close();
            hostContext = null;
            LOG.info("Jira stand-in stopped");
        }
    }

    private void stopPart(HostPart part) {
        try {
            part.stopping(this);
        } catch (Exception e) {
            LOG.error("Host part " + part.getClass().getName() + " did not stop cleanly", e);
        }
    }

    /** A host service (bean of the host context), null if none. */
    public <T> T getComponent(Class<T> type) {
        return hostContext.getBeanProvider(type).getIfAvailable();
    }

    public GenericApplicationContext getHostContext() {
        return hostContext;
    }

    /** Jetty's {@code /jira} context: module kinds add their servlets and filters here. */
    public ServletContextHandler getWebContext() {
        return webContext;
    }

    public PluginLoader getPlugins() {
        return plugins;
    }

    public JiraServices getServices() {
        return services;
    }

    public File getHome() {
        return home.getAbsoluteFile();
    }

    /** e.g. {@code http://localhost:2990/jira} */
    public String getBaseUrl() {
        return settings.getBaseUrl();
    }
}
