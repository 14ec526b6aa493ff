package standin;

import com.atlassian.jira.util.I18nHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in host: Jira's {@code I18nHelper}. Reads the i18n {@code .properties} resources the host hands it (the
 * {@code <resource type="i18n" location="...">} of each plug-in); {@code getText(key, args...)} fills the
 * placeholders with {@link MessageFormat}; an unknown key reads as the key itself.
 */
@Component
public class BundleI18nHelper implements I18nHelper {
    private static final Logger LOG = LoggerFactory.getLogger(BundleI18nHelper.class);

    private final Map<String, String> texts = new ConcurrentHashMap<>();

    /** Hands itself to the authentication context, whose {@code getI18nHelper()} answers with it. */
    public BundleI18nHelper(ThreadAuthenticationContext authenticationContext) {
        authenticationContext.setI18nHelper(this);
    }

    /**
     * Adds the texts of one i18n resource; a key already known keeps its text.
     *
     * @param location the descriptor's location: a path ({@code de/x/i18n/otrs}) or a dotted base name
     *                 ({@code de.x.i18n.otrs}), with or without {@code .properties}
     */
    public void addResourceBundle(String location, ClassLoader classLoader) {
        String path = location.endsWith(".properties") ? location
                : (location.contains("/") ? location : location.replace('.', '/')) + ".properties";
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try (InputStream in = classLoader.getResourceAsStream(path)) {
            if (in == null) {
                LOG.warn("i18n resource not found: {}", path);
                return;
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            properties.stringPropertyNames().forEach(key -> texts.putIfAbsent(key, properties.getProperty(key)));
            LOG.info("i18n resource {}: {} texts", path, properties.size());
        } catch (IOException e) {
            LOG.warn("i18n resource " + path + " unreadable", e);
        }
    }

    @Override
    public String getText(String key) {
        return texts.getOrDefault(key, key);
    }

    @Override
    public String getText(String key, Object... parameters) {
        String text = getText(key);
        return parameters == null || parameters.length == 0 ? text
                : new MessageFormat(text, Locale.ENGLISH).format(parameters);
    }
}
