/** Stand-in host: the template renderer's {@code TemplateRenderer} on Velocity 1.7, templates read from the plug-in's class path. */
package standin.web;

import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders Velocity 1.7 templates with Velocity's defaults (references not strict: {@code $!x} and unknown
 * references as Velocity shows them). Templates are class-path resources of the plug-in being served: the host sets
 * the plug-in's class loader as the thread's context class loader while it serves a plug-in's servlet or action;
 * without one, this class's loader is used. A leading {@code /} of a template name is ignored. One engine per class
 * loader; templates are read again on each render.
 */
@Component
public class VelocityTemplateRenderer implements TemplateRenderer {
    private final Map<ClassLoader, VelocityEngine> engines = new ConcurrentHashMap<>();

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        try {
            engine().mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        } catch (ResourceNotFoundException e) {
            throw new IOException("Template not found: " + templateName, e);
        }
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine().evaluate(new VelocityContext(context), out, "fragment", fragment);
        return out.toString();
    }

    private VelocityEngine engine() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return engines.computeIfAbsent(loader != null ? loader : VelocityTemplateRenderer.class.getClassLoader(),
                VelocityTemplateRenderer::newEngine);
    }

    private static VelocityEngine newEngine(ClassLoader classLoader) {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM, new Slf4jLogChute());
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "plugin");
        engine.setProperty("plugin.resource.loader.instance", new ClassLoaderResourceLoader(classLoader));
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        engine.init();
        return engine;
    }

    /** Reads templates from one class loader. */
    private static final class ClassLoaderResourceLoader extends ResourceLoader {
        private final ClassLoader classLoader;

        ClassLoaderResourceLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        @Override
        public void init(ExtendedProperties configuration) {
        }

        @Override
        public InputStream getResourceStream(String source) {
            String name = source;
            while (name.startsWith("/")) {
                name = name.substring(1);
            }
            InputStream in = classLoader.getResourceAsStream(name);
            if (in == null) {
                throw new ResourceNotFoundException("Template not found on the class path: " + source);
            }
            return in;
        }

        @Override
        public boolean isSourceModified(Resource resource) {
            return false;
        }

        @Override
        public long getLastModified(Resource resource) {
            return 0;
        }
    }

    /** Velocity's log to slf4j. */
    private static final class Slf4jLogChute implements LogChute {
        private static final Logger VELOCITY = LoggerFactory.getLogger("org.apache.velocity");

        @Override
        public void init(RuntimeServices rs) {
        }

        @Override
        public void log(int level, String message) {
            log(level, message, null);
        }

        @Override
        public void log(int level, String message, Throwable t) {
            if (level >= ERROR_ID) {
                VELOCITY.error(message, t);
            } else if (level == WARN_ID) {
                VELOCITY.warn(message, t);
            } else if (level == INFO_ID) {
                VELOCITY.debug(message, t);
            } else {
                VELOCITY.trace(message, t);
            }
        }

        @Override
        public boolean isLevelEnabled(int level) {
            return level >= ERROR_ID ? VELOCITY.isErrorEnabled() : level == WARN_ID ? VELOCITY.isWarnEnabled()
                    : level == INFO_ID ? VELOCITY.isDebugEnabled() : VELOCITY.isTraceEnabled();
        }
    }
}
