package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Component;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in host: SAL's {@code PluginSettingsFactory}. Settings (Strings, lists and maps of Strings) are kept in
 * {@code plugin-settings.json} in the host's home directory, rewritten on each change, so they survive a restart.
 */
@Component
public class FilePluginSettingsFactory implements PluginSettingsFactory {
    private static final String GLOBAL = "__global__";

    private final ObjectMapper mapper = new ObjectMapper();
    private final File file;
    /** namespace ("__global__" or the settings key) -> setting key -> value */
    private final Map<String, Map<String, Object>> store;

    @SuppressWarnings("unchecked")
    public FilePluginSettingsFactory(HostSettings hostSettings) {
        file = new File(hostSettings.getHome(), "plugin-settings.json");
        try {
            store = file.isFile() ? mapper.readValue(file, LinkedHashMap.class) : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new Settings(GLOBAL);
    }

    /**
     * A value put as Properties is a Map, so it comes back as a LinkedHashMap copy rather than as
     * Properties, which is what SAL's PluginSettings returns.
     */
    private synchronized Object get(String namespace, String key) {
        Map<String, Object> settings = store.get(namespace);
        Object value = settings == null ? null : settings.get(key);
        // a copy, as a store would hand out: changing it changes no setting
        return value instanceof List ? new ArrayList<>((List<?>) value)
                : value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value;
    }

    /**
     * Any value type is stored and keys are not length-checked here; SAL's PluginSettings rejects
     * values other than String, List, Map or Properties, and keys over 100 characters, with
     * IllegalArgumentException.
     */
    private synchronized Object put(String namespace, String key, Object value) {
        if (value == null) {
            return remove(namespace, key);
        }
        Object old = store.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, value);
        save();
        return old;
    }

    private synchronized Object remove(String namespace, String key) {
        Map<String, Object> settings = store.get(namespace);
        Object old = settings == null ? null : settings.remove(key);
        save();
        return old;
    }

    private void save() {
        try {
            file.getParentFile().mkdirs();
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, store);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /** One namespace of the settings. */
    private final class Settings implements PluginSettings {
        private final String namespace;

        Settings(String namespace) {
            this.namespace = namespace;
        }

        @Override
        public Object get(String key) {
            return FilePluginSettingsFactory.this.get(namespace, key);
        }

        @Override
        public Object put(String key, Object value) {
            return FilePluginSettingsFactory.this.put(namespace, key, value);
        }

        @Override
        public Object remove(String key) {
            return FilePluginSettingsFactory.this.remove(namespace, key);
        }
    }
}
