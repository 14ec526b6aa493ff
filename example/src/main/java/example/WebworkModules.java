package example;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;
import standin.StandinUser;
import standin.Users;
import webwork.action.Action;
import webwork.action.ActionContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code <webwork1>} modules: each {@code <action name alias roles-required>} with its {@code <view name>}s is
 * served under {@code /secure/<alias>[!command].jspa} and {@code /secure/admin/<alias>[!command].jspa}. Per request:
 * <ol>
 * <li>{@code roles-required}: {@code admin} (members of jira-administrators), {@code sysadmin}
 * (jira-system-administrators), any other value a signed-in user; else the browser is sent to sign in;</li>
 * <li>a new action instance, created by the plug-in's Spring context (constructor injection);</li>
 * <li>the request parameters set through the action's public setters ({@code String}, {@code String[]} for all
 * values of a parameter, {@code boolean}, {@code int}/{@code long}/{@code Integer}/{@code Long}; others and
 * values that do not parse are left alone);</li>
 * <li>{@code !cmd} calls {@code doCmd()}, none {@code execute()}; the method's (else the class's)
 * {@code @SupportedMethods} answer 405 to another HTTP method; {@code @WebSudoRequired} and
 * {@code @RequiresXsrfCheck} let a signed-in request through (the host has no second sign-in and no tokens);</li>
 * <li>the result string picks the {@code <view>}, rendered with Velocity ({@code $action}, {@code $i18n},
 * {@code $req}, {@code $baseurl}, {@code $atl_token}); {@code none} means the action wrote the answer itself (e.g.
 * a redirect through {@code returnComplete}).</li>
 * </ol>
 * {@code webwork.action.ActionContext} holds the request and response while the action runs, and the plug-in's
 * class loader is the thread's context class loader.
 */
public class WebworkModules implements ModuleKind {
    private static final Logger LOG = LoggerFactory.getLogger(WebworkModules.class);
    private static final Pattern ACTION_PATH = Pattern.compile("/(?:admin/)?([^/!]+)(?:!([A-Za-z0-9_]+))?\\.jspa");
    /** The value of {@code $atl_token}: the host checks no XSRF tokens. */
    public static final String ATL_TOKEN = "stand-in";

    private final Map<String, ActionConfig> actions = new ConcurrentHashMap<>();
    private boolean served;

    @Override
    public String element() {
        return "webwork1";
    }

    @Override
    public void install(Main host, LoadedPlugin plugin, Element module) throws Exception {
        WebPages.of(host);
        Element list = LoadedPlugin.child(module, "actions");
        for (Element a : list == null ? List.<Element>of() : LoadedPlugin.children(list, "action")) {
            Map<String, String> views = new LinkedHashMap<>();
            for (Element v : LoadedPlugin.children(a, "view")) {
                views.put(v.getAttribute("name"), v.getTextContent().trim());
            }
            Class<?> type = Class.forName(a.getAttribute("name"), true, plugin.getClassLoader());
            String alias = a.getAttribute("alias").isEmpty() ? type.getSimpleName() : a.getAttribute("alias");
            actions.put(alias, new ActionConfig(plugin, type, a.getAttribute("roles-required"), views));
            LOG.info("Action " + plugin.getKey() + ": /secure/[admin/]" + alias + ".jspa (" + type.getName() + ")");
        }
        if (!served) {
            served = true;
            host.getWebContext().getServletHandler().addServletWithMapping(
                    new ServletHolder("webwork-actions", new ActionServlet(host)), "/secure/*");
        }
    }

    private static final class ActionConfig {
        final LoadedPlugin plugin;
        final Class<?> type;
        final String rolesRequired;
        final Map<String, String> views;

        ActionConfig(LoadedPlugin plugin, Class<?> type, String rolesRequired, Map<String, String> views) {
            this.plugin = plugin;
            this.type = type;
            this.rolesRequired = rolesRequired == null ? "" : rolesRequired.trim();
            this.views = views;
        }
    }

    /** Runs the actions of all webwork modules. */
    private final class ActionServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final transient Main host;

        ActionServlet(Main host) {
            this.host = host;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            Matcher m = ACTION_PATH.matcher(request.getPathInfo() == null ? "" : request.getPathInfo());
            ActionConfig config = m.matches() ? actions.get(m.group(1)) : null;
            if (config == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + request.getPathInfo());
                return;
            }
            String command = m.group(2);
            StandinUser user = host.getComponent(Users.class).getUser(request.getRemoteUser());
            if (!hasRoles(config.rolesRequired, user)) {
                WebPages.signIn(host, request, response);
                return;
            }
            Method method = commandMethod(config.type, command);
            if (method == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Action " + m.group(1) + " has no command "
                        + command);
                return;
            }
            if (!supports(method, config.type, request.getMethod())) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, request.getMethod()
                        + " not supported by " + m.group(1) + (command == null ? "" : "!" + command));
                return;
            }
            if (user == null && (method.isAnnotationPresent(WebSudoRequired.class)
                    || config.type.isAnnotationPresent(WebSudoRequired.class))) {
                WebPages.signIn(host, request, response);
                return;
            }
            if (user == null && method.isAnnotationPresent(RequiresXsrfCheck.class)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF check failed: not signed in");
                return;
            }

            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(config.plugin.getClassLoader());
            ActionContext.setContext(request, response);
            try {
                Object action = config.plugin.getContext().getAutowireCapableBeanFactory()
                        .createBean(config.type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                setParameters(action, request);
                String result = (String) method.invoke(action);
                LOG.debug("Action {}{}: {}", m.group(1), command == null ? "" : "!" + command, result);
                if (result == null || Action.NONE.equals(result) || response.isCommitted()) {
                    return;
                }
                String view = config.views.get(result);
                if (view == null) {
                    throw new ServletException("Action " + m.group(1) + " has no view for result " + result);
                }
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                context.put("i18n", host.getComponent(JiraAuthenticationContext.class).getI18nHelper());
                context.put("req", request);
                context.put("baseurl", host.getBaseUrl());
                context.put("atl_token", ATL_TOKEN);
                response.setContentType("text/html;charset=utf-8");
                host.getComponent(TemplateRenderer.class).render(view, context, response.getWriter());
            } catch (InvocationTargetException e) {
                throw new ServletException("Action " + m.group(1) + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new ServletException(e);
            } finally {
                ActionContext.setContext(null, null);
                thread.setContextClassLoader(previous);
            }
        }

        private boolean hasRoles(String roles, StandinUser user) {
            switch (roles) {
                case "":
                    return true;
                case "admin":
                    return user != null && user.isInGroup(Users.ADMINISTRATORS);
                case "sysadmin":
                    return user != null && user.isInGroup(Users.SYSTEM_ADMINISTRATORS);
                default:
                    return user != null;
            }
        }
    }

    /** {@code execute()} without a command, else the public no-argument {@code do<Command>()}. */
    static Method commandMethod(Class<?> type, String command) {
        String name = command == null ? "execute"
                : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        try {
            Method method = type.getMethod(name);
            return method.getReturnType() == String.class ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static boolean supports(Method method, Class<?> type, String httpMethod) {
        SupportedMethods supported = method.getAnnotation(SupportedMethods.class);
        if (supported == null) {
            supported = type.getAnnotation(SupportedMethods.class);
        }
        return supported == null
                || Arrays.stream(supported.value()).map(RequestMethod::name).anyMatch(httpMethod::equalsIgnoreCase);
    }

    /** Sets each request parameter through the action's public setter of that name, if one takes its type. */
    static void setParameters(Object action, HttpServletRequest request) {
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            String name = p.getKey();
            if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // of overloaded setters, String[] is preferred for several values, String for one
            Class<?> preferred = p.getValue().length > 1 ? String[].class : String.class;
            Method chosen = null;
            for (Method method : action.getClass().getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterCount() != 1
                        || Modifier.isStatic(method.getModifiers()) || !converts(method.getParameterTypes()[0])) {
                    continue;
                }
                if (chosen == null || method.getParameterTypes()[0] == preferred) {
                    chosen = method;
                }
            }
            if (chosen == null) {
                continue;
            }
            Object value = convert(chosen.getParameterTypes()[0], p.getValue());
            if (value == null) {
                continue;
            }
            try {
                chosen.invoke(action, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOG.warn("Parameter " + name + " not set on " + action.getClass().getName(), e);
            }
        }
    }

    private static boolean converts(Class<?> type) {
        return type == String.class || type == String[].class || type == boolean.class || type == Boolean.class
                || type == int.class || type == Integer.class || type == long.class || type == Long.class;
    }

    /** The parameter's values as {@code type}; null when they do not convert (the setter is then not called). */
    private static Object convert(Class<?> type, String[] values) {
        if (type == String[].class) {
            return values;
        }
        String value = values.length == 0 ? null : values[0];
        if (type == String.class || value == null) {
            return value;
        }
        if (type == boolean.class || type == Boolean.class) {
            return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.trim());
            }
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
