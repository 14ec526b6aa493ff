/* Stand-in host: a Jira service's configuration read from its XML resource on the classpath. */
package standin;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in host: a Jira service's configuration read from its XML resource on the classpath
 * ({@code <properties><property><key/><name/><description/><type/><default/></property></properties>}).
 */
public class XmlObjectConfiguration implements ObjectConfiguration {
    private final String key;
    private final String description;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, String> defaults = new LinkedHashMap<>();

    private XmlObjectConfiguration(String key, Document doc) {
        this.key = key;
        Element root = doc.getDocumentElement();
        this.description = text(root, "description");
        NodeList props = root.getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            String k = text(p, "key");
            names.put(k, text(p, "name"));
            defaults.put(k, text(p, "default"));
        }
    }

    /** Reads {@code xmlResource} through {@code loader}; a missing or unreadable file is an ObjectConfigurationException. */
    public static XmlObjectConfiguration load(String key, String xmlResource, ClassLoader loader)
            throws ObjectConfigurationException {
        try (InputStream in = loader.getResourceAsStream(xmlResource)) {
            if (in == null) {
                throw new ObjectConfigurationException("No service configuration " + xmlResource);
            }
            return new XmlObjectConfiguration(key, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        } catch (ObjectConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ObjectConfigurationException("Cannot read " + xmlResource, e);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    /** Property keys, in file order. */
    public String[] getFieldKeys() {
        return names.keySet().toArray(new String[0]);
    }

    public String getFieldName(String fieldKey) {
        return names.get(fieldKey);
    }

    /** The property's default value, null when the file gives none. */
    public String getFieldDefault(String fieldKey) {
        return defaults.get(fieldKey);
    }
}
