package example;

import org.w3c.dom.Element;
import standin.BundleI18nHelper;

/**
 * {@code <resource type="i18n" location="...">} of a plug-in: its texts go to the host's {@code I18nHelper}
 * ({@link BundleI18nHelper}); other top-level resources are not served.
 */
public class I18nResources implements ModuleKind {

    @Override
    public String element() {
        return "resource";
    }

    @Override
    public void install(Main host, LoadedPlugin plugin, Element module) {
        if ("i18n".equals(module.getAttribute("type"))) {
            host.getComponent(BundleI18nHelper.class).addResourceBundle(module.getAttribute("location"), plugin.getClassLoader());
        }
    }
}
