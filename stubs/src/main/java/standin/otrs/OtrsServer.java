/*
 * Replacement of OTRS's GenericTicketConnector REST interface (tickets and articles), which 001_otrs
 * sends tickets and articles to: a small HTTP server on a localhost port of its own, tickets in memory.
 */
package standin.otrs;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.LocalHttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement of OTRS's GenericTicketConnector REST interface. The admin enters
 * {@code http://localhost:<port>} (any path prefix may follow, e.g. {@code /otrs}) as the OTRS URL; the
 * web service name in the path is free (001_otrs's default is {@code GenericTicketConnectorREST}).
 * <ul>
 * <li>{@code POST {url}/nph-genericinterface.pl/Webservice/{name}/Ticket}: checks {@code UserLogin} and
 * {@code Password} (body or query) against the configured agent, requires the fields 001_otrs's
 * {@code OTRSJson} marks as required (Ticket: {@code Queue|QueueID}, {@code State|StateID},
 * {@code Priority|PriorityID}, {@code CustomerUser|CustomerID}; Article: {@code From}), creates the ticket
 * with its first article and answers {@code {"TicketID","TicketNumber","ArticleID"}};</li>
 * <li>{@code PATCH .../Ticket/{TicketID}}: updates the ticket's fields and dynamic fields and adds the
 * article if one is sent ({@code From} required), answers {@code {"TicketID","TicketNumber"[,"ArticleID"]}};</li>
 * <li>{@code GET .../Ticket/{TicketID}?UserLogin=..&Password=..}: {@code {"Ticket":[{...,"Article":[...]}]}}.</li>
 * </ul>
 * As OTRS's generic interface does, errors (bad login, missing field, unknown ticket) are answered with
 * HTTP 200 and {@code {"Error":{"ErrorCode","ErrorMessage"}}}. Numeric {@code TimeUnit}s of articles add up
 * in the ticket's {@code AccountedTime}.
 * <p>
 * So a run can be seen: {@link #getTickets()}, {@link #getTicket(String)}, {@code GET /_tickets} (no
 * credentials) and {@code GET {url}/index.pl?Action=AgentTicketZoom;TicketID=N} (the ticket link 001_otrs
 * puts on the issue).
 */
public class OtrsServer extends LocalHttpServer {

    /** Default port the host uses (setting {@code -Dotrs.port}). */
    public static final int DEFAULT_PORT = 2992;
    /** Default agent login (setting {@code -Dotrs.user}). */
    public static final String DEFAULT_USER = "agent";
    /** Default agent password (setting {@code -Dotrs.password}). */
    public static final String DEFAULT_PASSWORD = "agent";

    private static final Logger LOG = LoggerFactory.getLogger(OtrsServer.class);
    private static final String WEBSERVICE = "/nph-genericinterface.pl/Webservice/";
    /** Required ticket fields (name or ID name), as 001_otrs's OTRSJson marks them. */
    private static final String[][] REQUIRED_TICKET_FIELDS = {
            {"Queue", "QueueID"}, {"State", "StateID"}, {"Priority", "PriorityID"}, {"CustomerUser", "CustomerID"}};
    /** Required article fields, as 001_otrs's OTRSJson marks them. */
    private static final String[][] REQUIRED_ARTICLE_FIELDS = {{"From"}};

    private final String userLogin;
    private final String password;
    /**
     * Tickets live only in this map, in creation order, and are lost when the server stops, where
     * OTRS keeps them in its database.
     */
    private final Map<Long, JSONObject> tickets = new LinkedHashMap<>();
    /**
     * TicketIDs and ArticleIDs restart at 1 with every new server object.
     */
    private long nextTicketId = 1;
    private long nextArticleId = 1;

    /** Agent from {@code -Dotrs.user} and {@code -Dotrs.password}, defaults {@code agent}/{@code agent}. */
    public OtrsServer() {
        this(System.getProperty("otrs.user", DEFAULT_USER), System.getProperty("otrs.password", DEFAULT_PASSWORD));
    }

    public OtrsServer(String userLogin, String password) {
        super("OTRS stand-in", 2);
        this.userLogin = userLogin;
        this.password = password;
    }

    @Override
    public synchronized void start(int port) throws IOException {
        super.start(port);
        LOG.info("OTRS stand-in listening on http://localhost:{} (agent '{}')", getPort(), userLogin);
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getPassword() {
        return password;
    }

    /** All tickets, oldest first, each with its {@code Article} list and {@code DynamicField} list. */
    public synchronized List<Map<String, Object>> getTickets() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (JSONObject ticket : tickets.values()) {
            copy.add(ticket.toMap());
        }
        return copy;
    }

    /** The ticket with this TicketID, or null. */
    public synchronized Map<String, Object> getTicket(String ticketId) {
        JSONObject ticket = ticket(ticketId);
        return ticket == null ? null : ticket.toMap();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            // A listing outside OTRS's interface: every stored ticket, with no login asked.
            if (path.endsWith("/_tickets")) {
                synchronized (this) {
                    send(ex, 200, "application/json", new JSONObject().put("Tickets", new JSONArray(tickets.values())).toString());
                }
                return;
            }
            if (path.endsWith("/index.pl")) {
                send(ex, 200, "text/html", zoom(query.get("TicketID")));
                return;
            }
            int ws = path.indexOf(WEBSERVICE);
            if (ws < 0) {
                send(ex, 404, "application/json", error("Provider.NotFound", "No web service at " + path).toString());
                return;
            }
            String[] rest = path.substring(ws + WEBSERVICE.length()).split("/");
            if (rest.length < 2 || !"Ticket".equals(rest[1])) {
                send(ex, 404, "application/json", error("Provider.NotFound", "Unknown operation " + path).toString());
                return;
            }
            String webservice = rest[0];
            String ticketId = rest.length > 2 ? rest[2] : null;

            JSONObject request;
            try {
                request = body.isBlank() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                send(ex, 200, "application/json", error("Provider.InvalidRequest", "Request body is not JSON: " + e.getMessage()).toString());
                return;
            }
            for (String name : new String[]{"UserLogin", "Password"}) {
                if (!request.has(name) && query.containsKey(name)) {
                    request.put(name, query.get(name));
                }
            }

            JSONObject answer;
            if ("POST".equals(method) && ticketId == null) {
                answer = create(webservice, request);
            } else if (("PATCH".equals(method) || "PUT".equals(method)) && ticketId != null) {
                answer = update(ticketId, request);
            } else if ("GET".equals(method) && ticketId != null) {
                answer = get(ticketId, request);
            } else {
                answer = error("Provider.InvalidOperation", "No operation for " + method + " " + path);
            }
            send(ex, 200, "application/json", answer.toString());
        } catch (RuntimeException e) {
            LOG.error("OTRS stand-in: error while answering " + ex.getRequestURI(), e);
            send(ex, 500, "application/json", error("Provider.InternalError", e.toString()).toString());
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- operations

    private synchronized JSONObject create(String webservice, JSONObject request) {
        if (!isAuthorised(request)) {
            LOG.info("OTRS stand-in: TicketCreate refused, bad login '{}'", request.optString("UserLogin"));
            return error("TicketCreate.AuthFail", "TicketCreate: Authorization failing!");
        }
        JSONObject ticketIn = request.optJSONObject("Ticket");
        if (ticketIn == null) {
            return error("TicketCreate.MissingParameter", "TicketCreate: Ticket parameter is missing or not valid!");
        }
        JSONObject articleIn = request.optJSONObject("Article");
        if (articleIn == null) {
            return error("TicketCreate.MissingParameter", "TicketCreate: Article parameter is missing or not valid!");
        }
        String missing = missing("Ticket", ticketIn, REQUIRED_TICKET_FIELDS);
        if (missing == null) {
            missing = missing("Article", articleIn, REQUIRED_ARTICLE_FIELDS);
        }
        if (missing != null) {
            LOG.info("OTRS stand-in: TicketCreate refused, {} is missing", missing);
            return error("TicketCreate.MissingParameter", "TicketCreate: " + missing + " parameter is required!");
        }
        String badTimeUnit = badTimeUnit(articleIn);
        if (badTimeUnit != null) {
            return error("TicketCreate.InvalidParameter", "TicketCreate: Article->TimeUnit '" + badTimeUnit + "' is invalid!");
        }

        long id = nextTicketId++;
        // The number is today's date, then 10, then the TicketID padded to six digits, e.g.
        // TicketID 7 gives the date's eight digits followed by 10000007; OTRS instead uses its
        // configured number generator.
        String number = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "10" + String.format("%06d", id);
        JSONObject ticket = new JSONObject(ticketIn.toString());
        ticket.put("TicketID", String.valueOf(id));
        ticket.put("TicketNumber", number);
        ticket.put("Webservice", webservice);
        ticket.put("Created", now());
        ticket.put("Changed", now());
        ticket.put("CreateBy", request.optString("UserLogin"));
        ticket.put("AccountedTime", 0);
        ticket.put("DynamicField", new JSONArray());
        ticket.put("Article", new JSONArray());
        mergeDynamicFields(ticket, request.opt("DynamicField"));
        String articleId = addArticle(ticket, articleIn, request.opt("Attachment"));
        tickets.put(id, ticket);
        LOG.info("OTRS stand-in: created ticket #{} (TicketID {}) '{}' in queue '{}' with article {}", number, id,
                ticket.optString("Title"), ticket.optString("Queue", ticket.optString("QueueID")), articleId);
        return new JSONObject().put("TicketID", String.valueOf(id)).put("TicketNumber", number).put("ArticleID", articleId);
    }

    private synchronized JSONObject update(String ticketId, JSONObject request) {
        if (!isAuthorised(request)) {
            LOG.info("OTRS stand-in: TicketUpdate refused, bad login '{}'", request.optString("UserLogin"));
            return error("TicketUpdate.AuthFail", "TicketUpdate: Authorization failing!");
        }
        JSONObject ticket = ticket(ticketId);
        if (ticket == null) {
            LOG.info("OTRS stand-in: TicketUpdate refused, unknown TicketID {}", ticketId);
            return error("TicketUpdate.AccessDenied", "TicketUpdate: Could not find ticket with TicketID " + ticketId + "!");
        }
        JSONObject articleIn = request.optJSONObject("Article");
        if (articleIn != null) {
            String missing = missing("Article", articleIn, REQUIRED_ARTICLE_FIELDS);
            if (missing != null) {
                LOG.info("OTRS stand-in: TicketUpdate refused, {} is missing", missing);
                return error("TicketUpdate.MissingParameter", "TicketUpdate: " + missing + " parameter is required!");
            }
            String badTimeUnit = badTimeUnit(articleIn);
            if (badTimeUnit != null) {
                return error("TicketUpdate.InvalidParameter", "TicketUpdate: Article->TimeUnit '" + badTimeUnit + "' is invalid!");
            }
        }
        JSONObject ticketIn = request.optJSONObject("Ticket");
        if (ticketIn != null) {
            for (String name : ticketIn.keySet()) {
                if (!name.equals("TicketID") && !name.equals("TicketNumber")) {
                    ticket.put(name, ticketIn.get(name));
                }
            }
        }
        mergeDynamicFields(ticket, request.opt("DynamicField"));
        ticket.put("Changed", now());
        JSONObject answer = new JSONObject().put("TicketID", ticket.getString("TicketID")).put("TicketNumber", ticket.getString("TicketNumber"));
        if (articleIn != null) {
            String articleId = addArticle(ticket, articleIn, request.opt("Attachment"));
            answer.put("ArticleID", articleId);
            LOG.info("OTRS stand-in: added article {} '{}' to ticket #{}", articleId, articleIn.optString("Subject"), ticket.getString("TicketNumber"));
        } else {
            LOG.info("OTRS stand-in: updated ticket #{}", ticket.getString("TicketNumber"));
        }
        return answer;
    }

    private synchronized JSONObject get(String ticketId, JSONObject request) {
        if (!isAuthorised(request)) {
            return error("TicketGet.AuthFail", "TicketGet: Authorization failing!");
        }
        JSONObject ticket = ticket(ticketId);
        if (ticket == null) {
            return error("TicketGet.AccessDenied", "TicketGet: Could not find ticket with TicketID " + ticketId + "!");
        }
        // The whole stored ticket comes back with all its articles and dynamic fields, whereas
        // OTRS's TicketGet adds articles only when AllArticles is set and dynamic fields only when
        // DynamicFields is set.
        return new JSONObject().put("Ticket", new JSONArray().put(ticket));
    }

    private String addArticle(JSONObject ticket, JSONObject articleIn, Object attachments) {
        String articleId = String.valueOf(nextArticleId++);
        JSONObject article = new JSONObject(articleIn.toString());
        article.put("ArticleID", articleId);
        article.put("Created", now());
        JSONArray attachmentList = new JSONArray();
        if (attachments instanceof JSONArray) {
            attachmentList = (JSONArray) attachments;
        } else if (attachments instanceof JSONObject) {
            attachmentList.put(attachments);
        }
        article.put("Attachment", attachmentList);
        String timeUnit = articleIn.optString("TimeUnit").trim();
        if (!timeUnit.isEmpty()) {
            ticket.put("AccountedTime", ticket.optDouble("AccountedTime", 0) + Double.parseDouble(timeUnit));
        }
        ticket.getJSONArray("Article").put(article);
        return articleId;
    }

    // ---------------------------------------------------------------- helpers

    private boolean isAuthorised(JSONObject request) {
        // Only the one configured agent gets in, by UserLogin and Password; OTRS's SessionID and
        // CustomerUserLogin are not accepted.
        return userLogin.equals(request.optString("UserLogin", null)) && password.equals(request.optString("Password", null));
    }

    /** The first required field (as "Ticket->Queue or Ticket->QueueID") that has no value, or null. */
    private static String missing(String entity, JSONObject fields, String[][] required) {
        // Only presence is checked: a blank value counts as absent, and a given name or ID is
        // never looked up, so an unknown queue, state or priority is accepted, unlike OTRS.
        for (String[] names : required) {
            boolean given = false;
            for (String name : names) {
                given |= !fields.optString(name).isBlank();
            }
            if (!given) {
                StringBuilder text = new StringBuilder();
                for (String name : names) {
                    text.append(text.length() == 0 ? "" : " or ").append(entity).append("->").append(name);
                }
                return text.toString();
            }
        }
        return null;
    }

    private static String badTimeUnit(JSONObject article) {
        String timeUnit = article.optString("TimeUnit").trim();
        if (timeUnit.isEmpty()) {
            return null;
        }
        try {
            Double.parseDouble(timeUnit);
            return null;
        } catch (NumberFormatException e) {
            return timeUnit;
        }
    }

    /** Dynamic fields (one {Name, Value} object or a list of them) replace those of the same name. */
    private static void mergeDynamicFields(JSONObject ticket, Object dynamicFields) {
        JSONArray given = new JSONArray();
        if (dynamicFields instanceof JSONArray) {
            given = (JSONArray) dynamicFields;
        } else if (dynamicFields instanceof JSONObject) {
            given.put(dynamicFields);
        }
        JSONArray existing = ticket.getJSONArray("DynamicField");
        for (int i = 0; i < given.length(); i++) {
            JSONObject field = given.optJSONObject(i);
            if (field == null) {
                continue;
            }
            String name = field.optString("Name");
            for (int j = existing.length() - 1; j >= 0; j--) {
                if (name.equals(existing.getJSONObject(j).optString("Name"))) {
                    existing.remove(j);
                }
            }
            // Values are stored as sent, a missing one as JSON null, with no check that the
            // dynamic field exists in OTRS.
            existing.put(new JSONObject().put("Name", name).put("Value", field.opt("Value") == null ? JSONObject.NULL : field.get("Value")));
        }
    }

    private JSONObject ticket(String ticketId) {
        try {
            return ticketId == null ? null : tickets.get(Long.parseLong(ticketId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Unlike OTRS's agent zoom, this page asks no login and shows the ticket as escaped, indented
     * JSON under its number and title.
     */
    private synchronized String zoom(String ticketId) {
        JSONObject ticket = ticket(ticketId);
        if (ticket == null) {
            return "<html><body><h1>OTRS stand-in</h1><p>No ticket with TicketID " + escape(String.valueOf(ticketId)) + ".</p></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Ticket#").append(escape(ticket.getString("TicketNumber")))
                .append(" &mdash; ").append(escape(ticket.optString("Title"))).append("</h1><pre>")
                .append(escape(ticket.toString(2))).append("</pre></body></html>");
        return html.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("[&;]")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).replace('T', ' ');
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().put("Error", new JSONObject().put("ErrorCode", code).put("ErrorMessage", message));
    }
}
