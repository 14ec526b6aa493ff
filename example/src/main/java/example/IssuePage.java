package example;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.templaterenderer.TemplateRenderer;
import standin.issue.Comments;
import standin.issue.Fields;
import standin.issue.Issues;
import standin.issue.Links;
import standin.issue.StandinIssue;
import standin.web.PageResources;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static example.WebPages.escape;

/**
 * {@code /browse/<KEY>}: a plain stand-in of Jira's issue view, for a signed-in user (anonymous: sent to sign in; an
 * unknown key answers 404). It shows the issue's fields, the custom fields that have a value, issue links, remote
 * links (title as a link to the URL) and comments, then the {@code <web-panel>}s the plug-ins place on the issue view
 * (a {@code location} starting {@code atl.jira.view.issue}, by {@code weight}), each rendered from its velocity
 * {@code view} resource with {@code $issue} and {@code $baseurl}. The page requires the web-resource context
 * {@code jira.view.issue}.
 */
final class IssuePage extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String PATH = "/browse";
    static final String CONTEXT = "jira.view.issue";
    private static final String LOCATION = "atl.jira.view.issue";

    private final transient Main host;
    private final transient List<WebPanel> panels = new CopyOnWriteArrayList<>();

    IssuePage(Main host) {
        this.host = host;
    }

    /** A {@code <web-panel>} module: its location, weight and velocity view. */
    static final class WebPanel {
        final LoadedPlugin plugin;
        final String key;
        final String location;
        final int weight;
        final String view;

        WebPanel(LoadedPlugin plugin, String key, String location, int weight, String view) {
            this.plugin = plugin;
            this.key = key;
            this.location = location;
            this.weight = weight;
            this.view = view;
        }
    }

    void addWebPanel(WebPanel panel) {
        if (panel.location.startsWith(LOCATION)) {
            panels.add(panel);
            panels.sort(Comparator.comparingInt(p -> p.weight));
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getRemoteUser() == null) {
            WebPages.signIn(host, request, response);
            return;
        }
        String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        StandinIssue issue = host.getComponent(Issues.class).getIssueByKeyIgnoreCase(key);
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue " + key);
            return;
        }
        host.getComponent(PageResources.class).requireContext(CONTEXT);
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>[" + escape(issue.getKey()) + "] "
                + escape(issue.getSummary()) + "</title></head><body>");
        out.println("<h1 id=\"key\">" + escape(issue.getKey()) + "</h1><h2 id=\"summary\">"
                + escape(issue.getSummary()) + "</h2>\n<table id=\"issue-fields\">");
        row(out, "project", "Project", issue.getProjectObject().getName() + " (" + issue.getProjectObject().getKey() + ")");
        row(out, "type", "Type", Fields.text(issue.getIssueType()));
        row(out, "status", "Status", Fields.text(issue.getStatus()));
        row(out, "priority", "Priority", Fields.text(issue.getPriority()));
        row(out, "reporter", "Reporter", Fields.text(issue.getReporter()));
        row(out, "assignee", "Assignee", Fields.text(issue.getAssignee()));
        out.println("</table>\n<h3>Description</h3><div id=\"description\" style=\"white-space: pre-wrap\">"
                + escape(issue.getDescription()) + "</div>\n<h3>Custom fields</h3><table id=\"custom-fields\">");
        for (CustomField field : host.getComponent(Fields.class).getCustomFieldObjects()) {
            Object value = issue.getCustomFieldValue(field);
            if (value != null) {
                row(out, field.getId(), field.getName(), Fields.text(value));
            }
        }
        out.println("</table>\n<h3>Issue links</h3><ul id=\"issue-links\">");
        for (String link : host.getComponent(Links.class).describeLinks(issue)) {
            out.println("<li>" + escape(link) + "</li>");
        }
        out.println("</ul>\n<h3>Remote links</h3><ul id=\"remote-links\">");
        for (RemoteIssueLink link : host.getComponent(Links.class).getRemoteIssueLinksForIssue(null, issue)
                .getRemoteIssueLinks()) {
            out.println("<li><a href=\"" + escape(link.getUrl()) + "\">" + escape(link.getTitle()) + "</a></li>");
        }
        out.println("</ul>\n<h3>Comments</h3><div id=\"comments\">");
        for (Comment comment : host.getComponent(Comments.class).getComments(issue)) {
            out.println("<div class=\"comment\"><p class=\"author\">" + escape(Fields.text(comment.getAuthorApplicationUser()))
                    + "</p><div class=\"body\" style=\"white-space: pre-wrap\">" + escape(comment.getBody()) + "</div></div>");
        }
        out.println("</div>");
        for (WebPanel panel : panels) {
            out.println("<div class=\"web-panel\" id=\"" + escape(panel.plugin.getKey() + ":" + panel.key) + "\">");
            renderPanel(panel, issue, out);
            out.println("</div>");
        }
        out.println("</body></html>");
    }

    private static void row(PrintWriter out, String id, String label, String value) {
        out.println("<tr><th>" + escape(label) + "</th><td id=\"" + escape(id) + "\">" + escape(value) + "</td></tr>");
    }

    /** Renders the panel's view with the plug-in's class loader as the thread's context class loader. */
    private void renderPanel(WebPanel panel, StandinIssue issue, PrintWriter out) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("issue", issue);
        context.put("baseurl", host.getBaseUrl());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(panel.plugin.getClassLoader());
        try {
            host.getComponent(TemplateRenderer.class).render(panel.view, context, out);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
