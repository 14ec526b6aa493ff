package example;

import com.atlassian.plugin.Plugin;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** A plug-in the host loaded: its descriptor, the classpath root holding it, and its Spring context. */
public class LoadedPlugin implements Plugin {
    private final String key;
    private final Element descriptor;
    private final String rootUrl;
    private GenericApplicationContext context;

    LoadedPlugin(Element descriptor, String rootUrl) {
        this.descriptor = descriptor;
        this.rootUrl = rootUrl;
        this.key = descriptor.getAttribute("key");
    }

    @Override
    public String getKey() {
        return key;
    }

    /** URL of the classpath root holding the descriptor, ending in {@code /} (a directory or {@code jar:...!/}). */
    public String getRootUrl() {
        return rootUrl;
    }

    /** The plug-in's Spring context (child of the host context). */
    public GenericApplicationContext getContext() {
        return context;
    }

    void setContext(GenericApplicationContext context) {
        this.context = context;
    }

    public ClassLoader getClassLoader() {
        return LoadedPlugin.class.getClassLoader();
    }

    /** The plug-in's module elements of that name, in descriptor order. */
    public List<Element> getModules(String element) {
        return children(descriptor, element);
    }

    static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
