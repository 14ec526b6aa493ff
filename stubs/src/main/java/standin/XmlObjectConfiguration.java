/** Stand-in host: a Jira service's configuration read from its XML resource on the classpath. */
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
 * The properties of the file
 * ({@code <properties><property><key/><name/><description/><type/><default/></property></properties>}): their keys
 * and defaults.
 */
public class XmlObjectConfiguration implements ObjectConfiguration {
    private final Map<String, String> defaults = new LinkedHashMap<>();

    private XmlObjectConfiguration(Document doc) {
        NodeList props = doc.getDocumentElement().getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            defaults.put(text(p, "key"), text(p, "default"));
        }
    }

    /** Reads {@code xmlResource} through {@code loader}; a missing or unreadable file is an ObjectConfigurationException. */
    public static XmlObjectConfiguration load(String xmlResource, ClassLoader loader)
            throws ObjectConfigurationException {
        try (InputStream in = loader.getResourceAsStream(xmlResource)) {
            if (in == null) {
                throw new ObjectConfigurationException("No service configuration " + xmlResource);
            }
            return new XmlObjectConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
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

    /** Property keys, in file order. */
    public String[] getFieldKeys() {
        return defaults.keySet().toArray(new String[0]);
    }

    /** The property's default value, null when the file gives none. */
    public String getFieldDefault(String fieldKey) {
        return defaults.get(fieldKey);
    }
}
