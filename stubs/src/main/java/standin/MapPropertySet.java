/** Stand-in host: OpenSymphony's {@code PropertySet} on a map (a Jira service's properties). */
package standin;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapPropertySet implements PropertySet {
    private final Map<String, String> values = new LinkedHashMap<>();

    public MapPropertySet() {
    }

    public MapPropertySet(Map<String, String> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    @Override
    public boolean exists(String key) {
        return values.containsKey(key);
    }

    @Override
    public String getString(String key) {
        return values.get(key);
    }

    /** Sets a property (the host fills in a service's defaults). */
    public void setString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
