package example;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import standin.ao.H2ActiveObjects;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Loads every {@code atlassian-plugin.xml} on the classpath as Jira does, and no more: the plug-in's components in
 * a Spring child context of the host context (scan of its own classpath root for {@code @JiraComponent},
 * {@code @Component}, {@code @Named}, plus {@code <component>} entries), its {@code <ao>} entities migrated on a
 * per-plug-in H2 database, its upgrade tasks newer than the stored build number run, its modules installed by the
 * {@link ModuleKind}s; {@link #enableAll()} publishes {@code PluginEnabledEvent}s, {@link #disableAll()}
 * {@code PluginDisablingEvent}s.
 */
public class PluginLoader {
    private static final Logger LOG = LoggerFactory.getLogger(PluginLoader.class);
    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final Main host;
    private final List<LoadedPlugin> plugins = new ArrayList<>();
    private final Map<String, ModuleKind> kinds = new LinkedHashMap<>();
    private final List<H2ActiveObjects> databases = new ArrayList<>();

    PluginLoader(Main host) {
        this.host = host;
        for (ModuleKind kind : ServiceLoader.load(ModuleKind.class, Main.class.getClassLoader())) {
            kinds.put(kind.element(), kind);
        }
    }

    public LoadedPlugin getPlugin(String key) {
        return plugins.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Loads every plug-in on the classpath; one that fails is logged and left out. */
    void loadAll() throws IOException {
        List<URL> descriptors = new ArrayList<>();
        for (Enumeration<URL> e = Main.class.getClassLoader().getResources(DESCRIPTOR); e.hasMoreElements();) {
            descriptors.add(e.nextElement());
        }
        descriptors.sort(Comparator.comparing(URL::toString));
        for (URL url : descriptors) {
            try {
                load(url);
            } catch (Exception e) {
                LOG.error("Plug-in " + url + " failed to load", e);
            }
        }
    }

    private void load(URL descriptorUrl) throws Exception {
        Element root;
        try (InputStream in = descriptorUrl.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String s = descriptorUrl.toString();
        LoadedPlugin plugin = new LoadedPlugin(root, s.substring(0, s.length() - DESCRIPTOR.length()));
        LOG.info("Loading plug-in " + plugin.getKey() + " from " + plugin.getRootUrl());

        GenericApplicationContext ctx = new GenericApplicationContext(host.getHostContext());
        ctx.setClassLoader(plugin.getClassLoader());
        ctx.setDisplayName("plugin " + plugin.getKey());
        AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
        ctx.getBeanFactory().registerSingleton("plugin", plugin);
        int scanned = PluginScanner.scanComponents(plugin, ctx);
        for (Element c : plugin.getModules("component")) {
            GenericBeanDefinition bd = new GenericBeanDefinition();
            bd.setBeanClassName(c.getAttribute("class"));
            bd.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            ctx.registerBeanDefinition(c.getAttribute("key"), bd);
        }
        migrateEntities(plugin, ctx);
        plugin.setContext(ctx);
        ctx.refresh();
        LOG.info("Plug-in " + plugin.getKey() + ": " + ctx.getBeanDefinitionCount() + " beans (" + scanned
                + " scanned)");
        exportServices(plugin, ctx);
        runUpgradeTasks(plugin, ctx);
        for (Element module : childElements(root)) {
            ModuleKind kind = kinds.get(module.getTagName());
            if (kind != null) {
                kind.install(host, plugin, module);
            }
        }
        plugins.add(plugin);
    }

    /** {@code <ao>}: an H2 database under the host's home per plug-in, its entities migrated; a bean of the plug-in. */
    private void migrateEntities(LoadedPlugin plugin, GenericApplicationContext ctx) throws ClassNotFoundException {
        List<Element> aoModules = plugin.getModules("ao");
        if (aoModules.isEmpty()) {
            return;
        }
        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : aoModules) {
            for (Element entity : LoadedPlugin.children(ao, "entity")) {
                entities.add(Class.forName(entity.getTextContent().trim(), false, plugin.getClassLoader()));
            }
        }
        File dir = new File(host.getHome(), "ao");
        dir.mkdirs();
        H2ActiveObjects ao = new H2ActiveObjects("jdbc:h2:file:" + new File(dir, plugin.getKey()).getAbsolutePath());
        databases.add(ao);
        ao.migrate(entities.toArray(new Class<?>[0]));
        ctx.getBeanFactory().registerSingleton("activeObjects", ao);
        LOG.info("Plug-in " + plugin.getKey() + ": " + entities.size() + " entities migrated");
    }

    /** Beans of {@code @ExportAsService} classes and public {@code <component>}s become host beans (same name). */
    private void exportServices(LoadedPlugin plugin, GenericApplicationContext ctx) {
        List<String> publicComponents = new ArrayList<>();
        for (Element c : plugin.getModules("component")) {
            if ("true".equals(c.getAttribute("public"))) {
                publicComponents.add(c.getAttribute("key"));
            }
        }
        for (String name : ctx.getBeanDefinitionNames()) {
            Class<?> type = ctx.getType(name);
            if (type != null && (type.isAnnotationPresent(ExportAsService.class) || publicComponents.contains(name))
                    && !host.getHostContext().containsBean(name)) {
                host.getHostContext().getBeanFactory().registerSingleton(name, ctx.getBean(name));
            }
        }
    }

    /** Runs the plug-in's upgrade tasks newer than the stored build number, in build order; stores each one done. */
    private void runUpgradeTasks(LoadedPlugin plugin, GenericApplicationContext ctx) throws IOException {
        List<PluginUpgradeTask> tasks = new ArrayList<>(ctx.getBeansOfType(PluginUpgradeTask.class).values());
        if (tasks.isEmpty()) {
            return;
        }
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        File store = new File(host.getHome(), "plugin-builds.properties");
        Properties builds = new Properties();
        if (store.exists()) {
            try (FileReader r = new FileReader(store)) {
                builds.load(r);
            }
        }
        int done = Integer.parseInt(builds.getProperty(plugin.getKey(), "0"));
        for (PluginUpgradeTask task : tasks) {
            if (!plugin.getKey().equals(task.getPluginKey())) {
                LOG.warn("Upgrade task " + task.getClass().getName() + " names plug-in " + task.getPluginKey()
                        + ", not " + plugin.getKey() + "; skipped");
                continue;
            }
            if (task.getBuildNumber() <= done) {
                continue;
            }
            LOG.info("Plug-in " + plugin.getKey() + ": upgrade task " + task.getBuildNumber() + " ("
                    + task.getShortDescription() + ")");
            try {
                task.doUpgrade();
            } catch (Exception e) {
                LOG.error("Upgrade task " + task.getBuildNumber() + " of " + plugin.getKey() + " failed", e);
                return;
            }
            done = task.getBuildNumber();
            builds.setProperty(plugin.getKey(), String.valueOf(done));
            try (FileWriter w = new FileWriter(store)) {
                builds.store(w, "build numbers of the plug-ins' upgrade tasks done");
            }
        }
    }

    /** Publishes {@code PluginEnabledEvent} for each loaded plug-in through the host's {@code EventPublisher}. */
    void enableAll() {
        EventPublisher events = host.getComponent(EventPublisher.class);
        for (LoadedPlugin plugin : plugins) {
            events.publish(new PluginEnabledEvent(plugin));
            LOG.info("Plug-in " + plugin.getKey() + " enabled");
        }
    }

    /** Publishes {@code PluginDisablingEvent}s (last loaded first), then closes the plug-ins' contexts and databases. */
    void disableAll() {
        EventPublisher events = host.getComponent(EventPublisher.class);
        List<LoadedPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (LoadedPlugin plugin : reversed) {
            try {
                events.publish(new PluginDisablingEvent(plugin));
                plugin.getContext().close();
            } catch (RuntimeException e) {
                LOG.error("Plug-in " + plugin.getKey() + " did not stop cleanly", e);
            }
        }
        databases.forEach(H2ActiveObjects::close);
        databases.clear();
        plugins.clear();
    }

    private static List<Element> childElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
