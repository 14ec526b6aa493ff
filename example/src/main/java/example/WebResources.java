package example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code <web-resource key>} modules with their {@code <context>}s and {@code <resource type="download" name
 * location>}s: the files are served under {@code /download/resources/<pluginKey>:<moduleKey>/<name>}, and a page
 * that required one of the contexts gets them linked in ({@link WebPages}).
 */
public class WebResources implements ModuleKind {
    private static final Logger LOG = LoggerFactory.getLogger(WebResources.class);

    @Override
    public String element() {
        return "web-resource";
    }

    @Override
    public void install(Main host, LoadedPlugin plugin, Element module) {
        List<String> contexts = new ArrayList<>();
        for (Element c : LoadedPlugin.children(module, "context")) {
            contexts.add(c.getTextContent().trim());
        }
        List<String[]> resources = new ArrayList<>();
        for (Element r : LoadedPlugin.children(module, "resource")) {
            if ("download".equals(r.getAttribute("type"))) {
                resources.add(new String[] {r.getAttribute("name"), r.getAttribute("location")});
            }
        }
        String key = module.getAttribute("key");
        WebPages.of(host).addWebResource(new WebPages.WebResourceModule(plugin, key, contexts, resources));
        LOG.info("Web resources " + plugin.getKey() + ":" + key + ": " + resources.size() + " files, contexts "
                + contexts);
    }
}
