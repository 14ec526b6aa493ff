/** Stand-in host: SAL's TrustedRequestFactory; its requests are plain HTTP calls (java.net) that return the response body. */
package standin;

import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import org.springframework.stereotype.Component;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trusted-token authentication is sent as the header {@code X-Trusted-User} (the host does not read it: a call
 * to the host signs in by the Authorization header the caller adds). File parts are not sent. A status of 400 or
 * more is a ResponseException.
 */
@Component
public class HttpTrustedRequestFactory implements TrustedRequestFactory<HttpTrustedRequestFactory.HttpRequest> {
    @Override
    public HttpRequest createTrustedRequest(MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    /** One HTTP request. */
    public static final class HttpRequest implements TrustedRequest {
        private final MethodType method;
        private final String url;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private String entity;

        HttpRequest(MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addTrustedTokenAuthentication(String hostname, String username) {
            // The hostname is ignored and nothing is signed: only the user name goes out, as a
            // plain header. SAL's trusted-token authentication signs the request with the
            // application's trusted-apps credentials for that host.
            addHeader("X-Trusted-User", username);
        }

        @Override
        public void addHeader(String headerName, String headerValue) {
            headers.computeIfAbsent(headerName, k -> new ArrayList<>()).add(headerValue);
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        @Override
        public void setEntity(Object entity) {
            this.entity = entity == null ? null : entity.toString();
        }

        @Override
        public void setFiles(List<RequestFilePart> files) {
        }

        @Override
        public String execute() throws ResponseException {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod(method.name());
                headers.forEach((k, values) -> values.forEach(v -> c.addRequestProperty(k, v)));
                if (entity != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(entity.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = c.getResponseCode();
                String body = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
                if (status >= 400) {
                    throw new ResponseException(method + " " + url + " answered " + status + ": " + body);
                }
                return body;
            } catch (IOException e) {
                throw new ResponseException(method + " " + url + " failed: " + e.getMessage(), e);
            }
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream i = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                i.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        }
    }
}
