/*
 * Builds the per-host web layer around the plug-ins' screens. of() creates one WebPages, keeps it
 * as a web-context attribute, and maps the login, download and issue servlets and the linking
 * filter. addWebResource appends modules to a list that both the download servlet and tagsFor
 * read. For pages under the filtered paths, LinkRequiredResources clears the shared PageResources,
 * runs the page into a BufferedResponse, reads the contexts required during that run, turns them
 * into tags with tagsFor and splices them in before </head>. signIn and LoginServlet handle
 * sending users to sign in and back.
 */
package example;

import com.atlassian.sal.api.auth.LoginUriProvider;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.web.HostLoginUriProvider;
import standin.web.PageResources;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's web pages around the plug-ins' screens, installed once per host by the first servlet, webwork or
 * web-resource module ({@link #of(Main)}):
 * <ul>
 * <li>{@code /login.jsp?os_destination=URL}: the sign-in page (HTTP Basic). Anonymous, or signed in as the user the
 * URI names as {@code denied}: 401 with the Basic challenge; signed in as another user: redirect to the destination
 * (a URL of this host only);</li>
 * <li>{@code /download/resources/<pluginKey>:<moduleKey>/<name>}: the files of the {@code <web-resource>} modules;</li>
 * <li>for the plug-ins' pages ({@code /plugins/servlet/*}, {@code /secure/*}): the web-resource contexts a page
 * required through {@code PageBuilderService} ({@link PageResources}) are linked into the page, a
 * {@code <script>}/{@code <link>} tag per resource of each module in the context, in the order the module lists
 * them, before {@code </head>} of a {@code text/html} answer (or one without a content type);</li>
 * <li>{@code /browse/<KEY>}: the issue view ({@link IssuePage}), with the {@code <web-panel>}s placed on it.</li>
 * </ul>
 */
public final class WebPages {
    private static final Logger LOG = LoggerFactory.getLogger(WebPages.class);
    /**
     * The instance is stored under the class's name as a web-context attribute, so every module
     * kind of the same host finds the same object.
     */
    private static final String ATTRIBUTE = WebPages.class.getName();
    public static final String DOWNLOAD_PATH = "/download/resources";

    private final Main host;
    private final PageResources pageResources;
    /**
     * Copy-on-write list, because modules are added at install time while request threads iterate
     * it, and each iteration sees a fixed snapshot.
     */
    private final List<WebResourceModule> modules = new CopyOnWriteArrayList<>();
    final IssuePage issuePage;

    private WebPages(Main host) {
        this.host = host;
        this.pageResources = host.getComponent(PageResources.class);
        this.issuePage = new IssuePage(host);
    }

    /** The web pages of this host, installed on its web context at the first call. */
    static synchronized WebPages of(Main host) {
        // The static synchronized method locks the class, so two module installs racing on the
        // same host cannot both find no attribute and map the servlets twice.
        ServletContextHandler web = host.getWebContext();
        WebPages pages = (WebPages) web.getAttribute(ATTRIBUTE);
        if (pages == null) {
            pages = new WebPages(host);
            web.setAttribute(ATTRIBUTE, pages);
            // The inner-class servlets and filter (pages.new ...) share this instance's module
            // list and page resources.
            web.getServletHandler().addServletWithMapping(new ServletHolder("login", pages.new LoginServlet()),
                    HostLoginUriProvider.LOGIN_PATH);
            web.getServletHandler().addServletWithMapping(new ServletHolder("web-resources",
                    pages.new DownloadServlet()), DOWNLOAD_PATH + "/*");
            web.getServletHandler().addServletWithMapping(new ServletHolder("issue-view", pages.issuePage),
                    IssuePage.PATH + "/*");
            FilterHolder filter = new FilterHolder(pages.new LinkRequiredResources());
            filter.setName("web-resource-links");
            // The same filter instance is mapped at three paths and only for REQUEST dispatches,
            // so forwards and includes inside a page are not buffered a second time.
            web.addFilter(filter, "/plugins/servlet/*", EnumSet.of(DispatcherType.REQUEST));
            web.addFilter(filter, "/secure/*", EnumSet.of(DispatcherType.REQUEST));
            web.addFilter(filter, IssuePage.PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        return pages;
    }

    /** A {@code <web-resource>} module: its contexts and its download resources (name, class-path location). */
    static final class WebResourceModule {
        final LoadedPlugin plugin;
        final String key;
        final List<String> contexts;
        /**
         * Each entry is {name, class-path location}: the name is the last part of the download
         * URL, and the location is read through the plug-in's class loader.
         */
        final List<String[]> resources;

        WebResourceModule(LoadedPlugin plugin, String key, List<String> contexts, List<String[]> resources) {
            this.plugin = plugin;
            this.key = key;
            this.contexts = contexts;
            this.resources = resources;
        }

        String url(String contextPath, String name) {
            // e.g. context path '/ctx', plug-in 'p', module 'm' and name 'a.js' give
            // /ctx/download/resources/p:m/a.js, which DownloadServlet splits back into 'p:m' and
            // 'a.js'.
            return contextPath + DOWNLOAD_PATH + "/" + plugin.getKey() + ":" + key + "/" + name;
        }
    }

    void addWebResource(WebResourceModule module) {
        modules.add(module);
    }

    /** The tags linking the resources of the modules in {@code contexts} (in that order), each URL once. */
    String tagsFor(List<String> contexts) {
        // Loops over contexts in the order given, then modules in registration order, then
        // resources in each module's order. The LinkedHashSet drops a tag already emitted, so a
        // module in two required contexts links its files once. Only names ending in .css or .js
        // produce tags. The result is either empty or the tags joined by newlines, with a trailing
        // newline.
        Set<String> tags = new LinkedHashSet<>();
        String contextPath = host.getWebContext().getContextPath();
        for (String context : contexts) {
            for (WebResourceModule module : modules) {
                if (!module.contexts.contains(context)) {
                    continue;
                }
                for (String[] resource : module.resources) {
                    String url = module.url(contextPath, resource[0]);
                    if (resource[0].endsWith(".css")) {
                        tags.add("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + url + "\"/>");
                    } else if (resource[0].endsWith(".js")) {
                        tags.add("<script type=\"text/javascript\" src=\"" + url + "\"></script>");
                    }
                }
            }
        }
        return tags.isEmpty() ? "" : String.join("\n", tags) + "\n";
    }

    /** {@code /login.jsp}: HTTP Basic sign-in, then back to {@code os_destination}. */
    private final class LoginServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // getRemoteUser is null for an anonymous request; both parameters come from the query
            // string.
            String destination = request.getParameter(HostLoginUriProvider.DESTINATION);
            String denied = request.getParameter(HostLoginUriProvider.DENIED);
            String user = request.getRemoteUser();
            boolean local = isLocal(request, destination);
            response.setContentType("text/html;charset=utf-8");
            // A signed-in user other than the denied one is finished: they are redirected only to
            // a local destination, otherwise they just see a confirmation. e.g. user 'bob' with
            // denied=bob falls through to the 401, so the browser asks for other credentials.
            if (user != null && !user.equals(denied)) {
                if (local) {
                    response.sendRedirect(destination);
                } else {
                    response.getWriter().write("<html><body><p>Signed in as " + escape(user) + ".</p></body></html>");
                }
                return;
            }
            // The 401 with the Basic challenge makes the browser prompt for credentials and repeat
            // this request, which then takes the branch above.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", BasicAuthFilter.CHALLENGE);
            // The user name and destination are escaped before they go into the HTML, and the
            // destination link appears only when it is local.
            response.getWriter().write("<html><head><title>Sign in</title></head><body><h1>Sign in</h1>"
                    + (user != null ? "<p>" + escape(user) + " may not open this page: sign in as another user.</p>"
                            : "<p>Sign in with your user name and password (HTTP Basic).</p>")
                    + (local ? "<p>Then on to <a href=\"" + escape(destination) + "\">" + escape(destination)
                            + "</a>.</p>" : "")
                    + "</body></html>");
        }

        private boolean isLocal(HttpServletRequest request, String destination) {
            if (destination == null || destination.isEmpty()) {
                return false;
            }
            try {
                URI uri = URI.create(destination);
                String path = uri.getPath() == null ? "" : uri.getPath();
                boolean sameHost = uri.getHost() == null
                        ? uri.getScheme() == null && uri.getRawAuthority() == null
                        : uri.getHost().equalsIgnoreCase(request.getServerName()) && uri.getPort() == request.getServerPort();
                return sameHost && path.startsWith(request.getContextPath() + "/");
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    /** {@code /download/resources/<pluginKey>:<moduleKey>/<name>}: a download resource of a web-resource module. */
    private final class DownloadServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Path info starts with '/', which is dropped; e.g. '/p:m/css/a.css' gives module key
            // 'p:m' and name 'css/a.css'. Only the first slash splits, so names may contain
            // slashes.
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            int slash = path.indexOf('/');
            String moduleKey = slash < 0 ? path : path.substring(0, slash);
            String name = slash < 0 ? "" : path.substring(slash + 1);
            // Each module with a matching key is searched. When a listed name's class-path
            // resource is missing, break ends the search of that module only and the loop goes on
            // to the next one; when nothing is found, the answer is 404.
            for (WebResourceModule module : modules) {
                if (!moduleKey.equals(module.plugin.getKey() + ":" + module.key)) {
                    continue;
                }
                for (String[] resource : module.resources) {
                    if (resource[0].equals(name)) {
                        // The leading slash is removed because ClassLoader.getResourceAsStream
                        // takes names without one.
                        String location = resource[1].startsWith("/") ? resource[1].substring(1) : resource[1];
                        try (InputStream in = module.plugin.getClassLoader().getResourceAsStream(location)) {
                            if (in == null) {
                                break;
                            }
                            response.setContentType(contentType(name));
                            in.transferTo(response.getOutputStream());
                            return;
                        }
                    }
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No web resource " + path);
        }

        private String contentType(String name) {
            // .js and .css get fixed types with UTF-8. Any other name takes the servlet context's
            // MIME mapping, or application/octet-stream when that mapping is unknown.
            if (name.endsWith(".js")) {
                return "application/javascript;charset=utf-8";
            }
            if (name.endsWith(".css")) {
                return "text/css;charset=utf-8";
            }
            String type = getServletContext().getMimeType(name);
            return type != null ? type : "application/octet-stream";
        }
    }

    /** Clears the required contexts at the start of a request and links those required into the HTML answer. */
    private final class LinkRequiredResources implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            HttpServletResponse response = (HttpServletResponse) res;
            BufferedResponse buffered = new BufferedResponse(response);
            // Clearing before and after the chain keeps contexts required by an earlier request
            // from being linked into this page.
            pageResources.clear();
            try {
                chain.doFilter(req, buffered);
                byte[] body = buffered.body();
                // When the page redirected or sent an error, the real response already holds the
                // answer. When the page wrote nothing, nothing is copied either.
                if (buffered.sent || body.length == 0) {
                    return;
                }
                List<String> contexts = pageResources.getRequiredContexts();
                String type = response.getContentType();
                // Tags are added only when some context was required and the answer is HTML or has
                // no content type at all. In every other case the buffered bytes go out unchanged.
                if (!contexts.isEmpty() && (type == null || type.toLowerCase(Locale.ROOT).startsWith("text/html"))) {
                    // The body is decoded and re-encoded with the response's character encoding,
                    // which the servlet API reports as ISO-8859-1 when none was set, so bytes
                    // outside the inserted tags come back as they were.
                    Charset charset = Charset.forName(buffered.getCharacterEncoding());
                    String page = new String(body, charset);
                    String tags = tagsFor(contexts);
                    // The match ignores case, e.g. '...</HEAD><body>' gets the tags just before
                    // '</HEAD>'. With no closing head tag at all, the tags go at the very start of
                    // the page.
                    int head = page.toLowerCase(Locale.ROOT).indexOf("</head>");
                    page = head < 0 ? tags + page : page.substring(0, head) + tags + page.substring(head);
                    body = page.getBytes(charset);
                    LOG.debug("Page {} requires {}", ((HttpServletRequest) req).getRequestURI(), contexts);
                }
                // The length is set from the final bytes, after insertion, on the real response,
                // because BufferedResponse ignored the servlet's own length.
                response.setContentLength(body.length);
                response.getOutputStream().write(body);
            } finally {
                pageResources.clear();
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** Keeps what the servlet writes, so that tags can still go into the page when it is done. */
    private static final class BufferedResponse extends HttpServletResponseWrapper {
        /**
         * All output goes into this array and none reaches the wrapped response until the filter
         * writes it out.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private ServletOutputStream stream;
        private PrintWriter writer;
        /**
         * Set when the page redirected or sent an error; the filter then leaves the real response
         * as it is.
         */
        boolean sent;

        BufferedResponse(HttpServletResponse response) {
            super(response);
        }

        byte[] body() {
            // The writer is flushed first so that characters still held in the PrintWriter and
            // OutputStreamWriter reach the byte array.
            if (writer != null) {
                writer.flush();
            }
            return bytes.toByteArray();
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // As in the servlet API, a response hands out either the stream or the writer; asking
            // for the other one throws IllegalStateException.
            if (writer != null) {
                throw new IllegalStateException("getWriter() was called");
            }
            if (stream == null) {
                stream = new ServletOutputStream() {
                    @Override
                    public void write(int b) {
                        bytes.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        bytes.write(b, off, len);
                    }

                    @Override
                    public boolean isReady() {
                        // The writes only fill memory, so the stream is always ready and async
                        // write listeners are not supported.
                        return true;
                    }

                    @Override
                    public void setWriteListener(WriteListener writeListener) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            return stream;
        }

        @Override
        public PrintWriter getWriter() {
            if (stream != null) {
                throw new IllegalStateException("getOutputStream() was called");
            }
            if (writer == null) {
                // The encoding is fixed when the writer is first requested, with ISO-8859-1 when
                // there is none.
                String encoding = getCharacterEncoding();
                writer = new PrintWriter(new OutputStreamWriter(bytes,
                        encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1));
            }
            return writer;
        }

        @Override
        public void setContentLength(int len) {
        }

        @Override
        public void setContentLengthLong(long len) {
        }

        @Override
        public void flushBuffer() {
            if (writer != null) {
                writer.flush();
            }
        }

        @Override
        public void resetBuffer() {
            // body() flushes the writer first, so pending characters are discarded along with the
            // rest instead of appearing after the reset.
            body();
            bytes.reset();
            super.resetBuffer();
        }

        @Override
        public void reset() {
            // Clears the buffered bytes, then status and headers on the wrapped response.
            resetBuffer();
            super.reset();
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            // Redirects and errors go straight to the wrapped response and mark it as sent.
            sent = true;
            super.sendRedirect(location);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            sent = true;
            super.sendError(sc, msg);
        }

        @Override
        public void sendError(int sc) throws IOException {
            sent = true;
            super.sendError(sc);
        }
    }

    /** Sends the browser to the host's sign-in page, with the requested URL to return to. */
    static void signIn(Main host, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        response.sendRedirect(host.getComponent(LoginUriProvider.class).getLoginUri(URI.create(url.toString()))
                .toASCIIString());
    }

    static String escape(String s) {
        // Escapes &, <, > and double quotes for HTML text and attribute values. & goes first so
        // the entities added afterwards are not escaped again. null gives an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
