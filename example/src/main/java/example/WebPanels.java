package example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * {@code <web-panel key location weight>} modules with their {@code <resource type="velocity" name="view"
 * location>}: those on the issue view are rendered into the host's issue page ({@link IssuePage}).
 */
public class WebPanels implements ModuleKind {
    private static final Logger LOG = LoggerFactory.getLogger(WebPanels.class);

    @Override
    public String element() {
        return "web-panel";
    }

    @Override
    public void install(Main host, LoadedPlugin plugin, Element module) {
        String view = null;
        for (Element r : LoadedPlugin.children(module, "resource")) {
            if ("velocity".equals(r.getAttribute("type")) && "view".equals(r.getAttribute("name"))) {
                view = r.getAttribute("location");
            }
        }
        String weight = module.getAttribute("weight");
        String key = module.getAttribute("key");
        WebPages.of(host).issuePage.addWebPanel(new IssuePage.WebPanel(plugin, key, module.getAttribute("location"),
                weight.isEmpty() ? 0 : Integer.parseInt(weight.trim()), view));
        LOG.info("Web panel " + plugin.getKey() + ":" + key + " at " + module.getAttribute("location"));
    }
}
