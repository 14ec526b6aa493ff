/*
 * Replacement of the remote system that 005_sol's accounts point at (its /aob object interface, in
 * direct and in gateway mode): a small HTTP server on a localhost port of its own, objects in memory.
 */
package standin.remote;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.LocalHttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement of the remote system that 005_sol's accounts point at. It holds remote objects in
 * memory, seeded from {@code standin/remote-objects.json} beside this class (or the file named by
 * {@code -Dremote.data}), and answers in the shapes 005_sol parses:
 * <ul>
 * <li>{@code GET|POST /aob/object/detail/attributevalues/{objectKey}}:
 * {@code {"detailattributevalues":{"key","type","identity","title","status","attributevalues":[...]}}};
 * an unknown key answers 404;</li>
 * <li>{@code GET|POST /aob/object/detail/relations/{objectKey}} and
 * {@code /aob/object/detail/relation/proposals/down/{objectKey}}:
 * {@code {"detailrelations":{"key","relations":[{key,role,relatedobjectkey,...,actions}]}}};</li>
 * <li>{@code GET|POST /aob/object/detail/{objectKey}}: {@code {"title","detail":{key,type,identity,title,status,relationtypes}}};</li>
 * <li>{@code GET|POST /aob/object/list/{type}/{search}} and {@code /aob/object/list/{search}}:
 * {@code {"list":[{key,type,identity,title,status,actions}]}}; a search with commas is positional
 * ({@code identity,title,status}, e.g. {@code ,,ACTIVE}), otherwise free text on key, identity and title;
 * empty, {@code *} and {@code null} match all;</li>
 * <li>{@code PUT /aob/object/collection}: keeps the collection and answers it as sent
 * ({@code GET} lists the kept collections);</li>
 * <li>any other path (the account's test path, handler callbacks): answered with what was received,
 * {@code {"received":{method,path,query,headers,body,mode}}}.</li>
 * </ul>
 * Anything before {@code /aob/} in a path is taken as the account's context path. Direct mode checks
 * HTTP Basic against the configured user and password (401 otherwise). Gateway mode is any request
 * carrying an {@code x-csrf-token} header (use e.g. {@code http://localhost:2991/gateway} as the
 * account's gateway URL): {@code GET} with {@code x-csrf-token: Fetch} and valid Basic credentials
 * answers a token in the {@code x-csrf-token} header and a session cookie; a {@code POST} carrying that
 * token and cookie and the envelope {@code {"d":{"Method","Path","Parameter","Body"}}} is carried out on
 * the same objects and the inner answer is returned as it is (403 for a missing or wrong token).
 * <p>
 * Every call is kept so a run can be seen: {@link #getCalls()}, or {@code GET /_calls}
 * ({@code DELETE /_calls} clears); {@code GET /_objects} lists the objects. Neither needs credentials.
 */
public class RemoteSystemServer extends LocalHttpServer {

    /** Default port the host uses (setting {@code -Dremote.port}). */
    public static final int DEFAULT_PORT = 2991;
    /** Default user of direct and gateway mode (setting {@code -Dremote.user}). */
    public static final String DEFAULT_USER = "sol";
    /** Default password (setting {@code -Dremote.password}). */
    public static final String DEFAULT_PASSWORD = "sol";

    private static final Logger LOG = LoggerFactory.getLogger(RemoteSystemServer.class);
    private static final String SEED_RESOURCE = "/standin/remote-objects.json";
    private static final String CSRF_HEADER = "x-csrf-token";
    private static final String SESSION_COOKIE = "SOL_SESSION";
    private static final int MAX_KEPT = 1000;

    private final String username;
    private final String password;
    /** Objects by normalised key (no leading slash, lower case), in seed order. */
    private final Map<String, JSONObject> objects = new LinkedHashMap<>();
    private final List<JSONObject> calls = new ArrayList<>();
    private final List<Object> collections = new ArrayList<>();
    /** Gateway sessions: session id to token. */
    private final Map<String, String> sessions = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_KEPT;
        }
    };

    /** User, password and seed file from {@code -Dremote.user}, {@code -Dremote.password}, {@code -Dremote.data}. */
    public RemoteSystemServer() {
        this(System.getProperty("remote.user", DEFAULT_USER), System.getProperty("remote.password", DEFAULT_PASSWORD));
    }

    /** Seed file from {@code -Dremote.data}, else the shipped {@code standin/remote-objects.json}. */
    public RemoteSystemServer(String username, String password) {
        super("Remote system stand-in", 4);
        this.username = username;
        this.password = password;
        String dataFile = System.getProperty("remote.data");
        try (InputStream in = dataFile != null ? new FileInputStream(dataFile)
                : RemoteSystemServer.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("seed resource not found: " + SEED_RESOURCE);
            }
            seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("could not read remote objects from " + (dataFile != null ? dataFile : SEED_RESOURCE), e);
        }
    }

    private void seed(String json) {
        JSONArray list = new JSONObject(json).getJSONArray("objects");
        for (int i = 0; i < list.length(); i++) {
            putObject(list.getJSONObject(i));
        }
    }

    @Override
    public synchronized void start(int port) throws IOException {
        super.start(port);
        LOG.info("Remote system stand-in listening on http://localhost:{} (user '{}', {} objects)", getPort(), username, objects.size());
    }

    /** The kept calls, oldest first: time, mode, method, path, query, headers, body, status. */
    public List<Map<String, Object>> getCalls() {
        synchronized (calls) {
            List<Map<String, Object>> copy = new ArrayList<>();
            for (JSONObject call : calls) {
                copy.add(call.toMap());
            }
            return copy;
        }
    }

    public void clearCalls() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** The collections sent with {@code PUT /aob/object/collection}, oldest first. */
    public List<Object> getCollections() {
        synchronized (collections) {
            return new ArrayList<>(collections);
        }
    }

    /** Adds or replaces an object (same fields as in the seed file). */
    public void putObject(JSONObject object) {
        String key = object.getString("key");
        synchronized (objects) {
            objects.put(normalise(key), new JSONObject(object.toString()));
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Headers headers = ex.getRequestHeaders();

            if (path.endsWith("/_calls")) {
                if ("DELETE".equals(method)) {
                    clearCalls();
                }
                synchronized (calls) {
                    send(ex, new Answer(200, new JSONObject().put("calls", new JSONArray(calls)).toString()));
                }
                return;
            }
            if (path.endsWith("/_objects")) {
                synchronized (objects) {
                    send(ex, new Answer(200, new JSONObject().put("objects", new JSONArray(objects.values())).toString()));
                }
                return;
            }

            String token = headers.getFirst(CSRF_HEADER);
            if (token != null) {
                handleGateway(ex, method, path, query, body, token);
                return;
            }

            Answer answer;
            if (!isAuthorised(headers)) {
                answer = unauthorised(ex);
            } else {
                answer = dispatch(method, path, query, body, baseUrl(ex, path), "direct", headers);
            }
            keep("direct", method, path, query, headers, body, answer.status);
            send(ex, answer);
        } catch (RuntimeException e) {
            LOG.error("Remote system stand-in: error while answering " + ex.getRequestURI(), e);
            send(ex, error(500, "internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private void handleGateway(HttpExchange ex, String method, String path, String query, String body, String token) throws IOException {
        Headers headers = ex.getRequestHeaders();
        if ("Fetch".equalsIgnoreCase(token)) {
            Answer answer;
            if (!isAuthorised(headers)) {
                answer = unauthorised(ex);
            } else {
                String sessionId = UUID.randomUUID().toString();
                String newToken = UUID.randomUUID().toString().replace("-", "");
                synchronized (sessions) {
                    sessions.put(sessionId, newToken);
                }
                ex.getResponseHeaders().add(CSRF_HEADER, newToken);
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
                answer = new Answer(200, new JSONObject().put("d", new JSONObject().put("token", "issued")).toString());
            }
            keep("gateway-fetch", method, path, query, headers, body, answer.status);
            send(ex, answer);
            return;
        }

        String sessionId = cookie(headers, SESSION_COOKIE);
        String expected;
        synchronized (sessions) {
            expected = sessionId == null ? null : sessions.get(sessionId);
        }
        if (expected == null || !expected.equals(token)) {
            ex.getResponseHeaders().add(CSRF_HEADER, "Required");
            Answer answer = error(403, "CSRF token validation failed");
            keep("gateway", method, path, query, headers, body, answer.status);
            send(ex, answer);
            return;
        }

        JSONObject d;
        try {
            d = new JSONObject(body).getJSONObject("d");
        } catch (JSONException e) {
            Answer answer = error(400, "gateway envelope {\"d\":{\"Method\",\"Path\",\"Parameter\",\"Body\"}} expected: " + e.getMessage());
            keep("gateway", method, path, query, headers, body, answer.status);
            send(ex, answer);
            return;
        }
        String innerMethod = d.optString("Method", "GET").toUpperCase(Locale.ROOT);
        String innerPath = d.optString("Path", "");
        String innerQuery = d.optString("Parameter", "");
        int q = innerPath.indexOf('?');
        if (q >= 0) {
            innerQuery = innerQuery.isEmpty() ? innerPath.substring(q + 1) : innerPath.substring(q + 1) + "&" + innerQuery;
            innerPath = innerPath.substring(0, q);
        }
        if (!innerPath.startsWith("/")) {
            innerPath = "/" + innerPath;
        }
        Object innerBodyValue = d.opt("Body");
        String innerBody = innerBodyValue == null || JSONObject.NULL.equals(innerBodyValue) || "null".equals(innerBodyValue)
                ? "" : innerBodyValue.toString();
        String base = "http://" + headers.getFirst("Host");
        Answer answer = dispatch(innerMethod, innerPath, innerQuery.isEmpty() ? null : innerQuery, innerBody, base, "gateway", headers);
        keep("gateway", innerMethod, innerPath, innerQuery, headers, innerBody, answer.status);
        send(ex, answer);
    }

    private Answer dispatch(String method, String path, String query, String body, String base, String mode, Headers headers) {
        int aob = path.indexOf("/aob/object/");
        if (aob >= 0) {
            String rest = path.substring(aob + "/aob/object/".length());
            if (rest.startsWith("detail/attributevalues/")) {
                return attributeValues(rest.substring("detail/attributevalues/".length()));
            }
            if (rest.startsWith("detail/relations/")) {
                return relations(rest.substring("detail/relations/".length()), base);
            }
            if (rest.startsWith("detail/relation/proposals/down/")) {
                return relations(rest.substring("detail/relation/proposals/down/".length()), base);
            }
            if (rest.startsWith("detail/")) {
                return detail(rest.substring("detail/".length()), base);
            }
            if (rest.equals("list") || rest.startsWith("list/")) {
                return list(rest.length() > 4 ? rest.substring(5) : "", base);
            }
            if (rest.equals("collection") || rest.equals("collection/")) {
                return collection(method, body);
            }
        }
        return echo(method, path, query, body, mode, headers);
    }

    // ---------------------------------------------------------------- answers

    private Answer attributeValues(String key) {
        JSONObject object = find(key);
        if (object == null) {
            return error(404, "object not found: " + key);
        }
        JSONArray values = new JSONArray();
        JSONArray attributes = object.optJSONArray("attributes");
        if (attributes != null) {
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject a = new JSONObject(attributes.getJSONObject(i).toString());
                if (!a.has("position")) {
                    a.put("position", String.format("%04d", i + 1));
                }
                if (!a.has("valuedescription") && a.has("value")) {
                    a.put("valuedescription", a.get("value"));
                }
                values.put(a);
            }
        }
        JSONObject detail = header(object).put("attributevalues", values);
        return new Answer(200, new JSONObject().put("detailattributevalues", detail).toString());
    }

    private Answer relations(String key, String base) {
        JSONObject object = find(key);
        if (object == null) {
            return error(404, "object not found: " + key);
        }
        String objectKey = object.getString("key");
        JSONArray relations = new JSONArray();
        JSONArray declared = object.optJSONArray("relations");
        if (declared != null) {
            for (int i = 0; i < declared.length(); i++) {
                JSONObject r = declared.getJSONObject(i);
                String role = r.optString("role", "HAS");
                String relatedKey = r.getString("key");
                JSONObject related = find(relatedKey);
                JSONObject relation = new JSONObject();
                relation.put("key", objectKey + "/" + role + relatedKey);
                relation.put("status", "00");
                relation.put("role", role);
                relation.put("relatedobjectkey", relatedKey);
                relation.put("relatedobjecttype", related != null ? related.optString("type") : r.optString("type"));
                relation.put("relatedobjectidentity", related != null ? identity(related) : lastSegment(relatedKey));
                relation.put("relatedobjecttitle", related != null ? related.optString("title") : r.optString("title", relatedKey));
                relation.put("relatedobjectdescription", r.optString("description", related != null ? related.optString("title") : ""));
                relation.put("relatedobjectinfo", r.optString("info", ""));
                relation.put("relatedobjectstatus", related != null ? related.optString("status") : "");
                relation.put("actions", actions(related != null ? related.optString("title") : relatedKey, relatedKey, base));
                relations.put(relation);
            }
        }
        JSONObject detail = new JSONObject().put("key", objectKey).put("relations", relations);
        return new Answer(200, new JSONObject().put("detailrelations", detail).toString());
    }

    private Answer detail(String key, String base) {
        JSONObject object = find(key);
        if (object == null) {
            return error(404, "object not found: " + key);
        }
        JSONObject relationType = new JSONObject()
                .put("type", "attributevalues")
                .put("typedescription", "Attributevalues")
                .put("actions", actions(object.optString("title"), object.getString("key"), base));
        JSONObject detail = header(object).put("relationtypes", new JSONArray().put(relationType));
        return new Answer(200, new JSONObject().put("title", object.optString("type")).put("detail", detail).toString());
    }

    private Answer list(String rest, String base) {
        String type = null;
        String search = rest;
        int slash = rest.lastIndexOf('/');
        if (slash >= 0) {
            type = resolveType(rest.substring(0, slash));
            search = rest.substring(slash + 1);
        }
        JSONArray list = new JSONArray();
        synchronized (objects) {
            for (JSONObject object : objects.values()) {
                if (type != null && !type.equalsIgnoreCase(object.optString("type"))) {
                    continue;
                }
                if (!matches(object, search)) {
                    continue;
                }
                JSONObject entry = header(object).put("actions", actions(object.optString("title"), object.getString("key"), base));
                list.put(entry);
            }
        }
        return new Answer(200, new JSONObject().put("list", list).toString());
    }

    private Answer collection(String method, String body) {
        if ("GET".equals(method)) {
            synchronized (collections) {
                return new Answer(200, new JSONObject().put("collections", new JSONArray(collections)).toString());
            }
        }
        if (body == null || body.isBlank()) {
            return error(400, "collection expected in the request body");
        }
        Object collection;
        try {
            collection = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
        } catch (JSONException e) {
            return error(400, "collection is not JSON: " + e.getMessage());
        }
        synchronized (collections) {
            collections.add(collection);
            if (collections.size() > MAX_KEPT) {
                collections.remove(0);
            }
        }
        LOG.info("Remote system stand-in: kept collection {}", body);
        return new Answer(200, body);
    }

    private Answer echo(String method, String path, String query, String body, String mode, Headers headers) {
        JSONObject received = new JSONObject()
                .put("method", method)
                .put("path", path)
                .put("query", query == null ? "" : query)
                .put("mode", mode)
                .put("headers", headerMap(headers))
                .put("body", parsedBody(body));
        return new Answer(200, new JSONObject().put("received", received).toString());
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject header(JSONObject object) {
        return new JSONObject()
                .put("key", object.getString("key"))
                .put("type", object.optString("type"))
                .put("identity", identity(object))
                .put("title", object.optString("title"))
                .put("status", object.optString("status"));
    }

    private JSONArray actions(String title, String key, String base) {
        JSONObject action = new JSONObject()
                .put("title", "Get " + title)
                .put("method", "POST")
                .put("source", base + "/aob/object/detail/attributevalues" + (key.startsWith("/") ? key : "/" + key));
        return new JSONArray().put(action);
    }

    private String resolveType(String type) {
        String wanted = normalise(decode(type));
        synchronized (objects) {
            JSONObject typeObject = objects.get(wanted);
            if (typeObject != null) {
                return identity(typeObject);
            }
        }
        return lastSegment(wanted);
    }

    private boolean matches(JSONObject object, String search) {
        String s = decode(search).trim();
        if (s.isEmpty() || "*".equals(s) || "null".equals(s)) {
            return true;
        }
        if (s.contains(",")) {
            String[] parts = s.split(",", -1);
            return contains(identity(object), parts[0]) && (parts.length < 2 || contains(object.optString("title"), parts[1]))
                    && (parts.length < 3 || parts[2].isBlank() || parts[2].trim().equalsIgnoreCase(object.optString("status")));
        }
        return contains(object.getString("key"), s) || contains(identity(object), s) || contains(object.optString("title"), s);
    }

    private static boolean contains(String value, String part) {
        String p = part.replace("*", "").trim().toLowerCase(Locale.ROOT);
        return p.isEmpty() || (value != null && value.toLowerCase(Locale.ROOT).contains(p));
    }

    private JSONObject find(String key) {
        String wanted = normalise(decode(key));
        synchronized (objects) {
            JSONObject object = objects.get(wanted);
            if (object == null && !wanted.contains("/")) {
                for (JSONObject candidate : objects.values()) {
                    if (identity(candidate).equalsIgnoreCase(wanted)) {
                        return candidate;
                    }
                }
            }
            return object;
        }
    }

    private static String identity(JSONObject object) {
        String identity = object.optString("identity");
        return identity.isEmpty() ? lastSegment(object.getString("key")) : identity;
    }

    private static String lastSegment(String key) {
        String k = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
        return k.substring(k.lastIndexOf('/') + 1);
    }

    private static String normalise(String key) {
        String k = key.trim();
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        while (k.endsWith("/")) {
            k = k.substring(0, k.length() - 1);
        }
        return k.toLowerCase(Locale.ROOT);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private boolean isAuthorised(Headers headers) {
        List<String> values = headers.get("Authorization");
        if (values == null) {
            return false;
        }
        String expected = username + ":" + password;
        for (String value : values) {
            if (value.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String given = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
                    if (given.equals(expected)) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // not Base64: not authorised
                }
            }
        }
        return false;
    }

    private Answer unauthorised(HttpExchange ex) {
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"remote-system\"");
        return error(401, "HTTP Basic authentication with the configured user and password required");
    }

    private static String cookie(Headers headers, String name) {
        List<String> values = headers.get("Cookie");
        if (values != null) {
            for (String value : values) {
                for (String part : value.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static String baseUrl(HttpExchange ex, String path) {
        int aob = path.indexOf("/aob/");
        String context = aob > 0 ? path.substring(0, aob) : "";
        return "http://" + ex.getRequestHeaders().getFirst("Host") + context;
    }

    private static JSONObject headerMap(Headers headers) {
        JSONObject map = new JSONObject();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            String value = String.join(", ", e.getValue());
            if (name.equals("authorization")) {
                value = value.replaceAll("(?i)(Basic )\\S+", "$1***");
            }
            map.put(name, value);
        }
        return map;
    }

    private static Object parsedBody(String body) {
        if (body == null || body.isBlank()) {
            return JSONObject.NULL;
        }
        String b = body.trim();
        try {
            return b.startsWith("[") ? new JSONArray(b) : b.startsWith("{") ? new JSONObject(b) : body;
        } catch (JSONException e) {
            return body;
        }
    }

    private void keep(String mode, String method, String path, String query, Headers headers, String body, int status) {
        JSONObject call = new JSONObject()
                .put("time", Instant.now().toString())
                .put("mode", mode)
                .put("method", method)
                .put("path", path)
                .put("query", query == null ? "" : query)
                .put("headers", headerMap(headers))
                .put("body", parsedBody(body))
                .put("status", status);
        synchronized (calls) {
            calls.add(call);
            if (calls.size() > MAX_KEPT) {
                calls.remove(0);
            }
        }
        LOG.info("Remote system stand-in: {} {} {}{} -> {}", mode, method, path, query == null || query.isEmpty() ? "" : "?" + query, status);
    }

    private static Answer error(int status, String message) {
        return new Answer(status, new JSONObject().put("error", new JSONObject().put("status", status).put("message", message)).toString());
    }

    private static void send(HttpExchange ex, Answer answer) throws IOException {
        send(ex, answer.status, "application/json", answer.body);
    }

    /** Status and JSON body of one answer. */
    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
