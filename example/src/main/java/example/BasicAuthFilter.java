package example;

import com.atlassian.jira.security.JiraAuthenticationContext;
import standin.StandinUser;
import standin.Users;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

/**
 * The host's sign-in: HTTP Basic against the data file's users. A request with valid credentials runs as that user
 * (the {@code JiraAuthenticationContext} user of the request thread, and the request's remote user); one with wrong
 * credentials answers 401; one without credentials goes on anonymous.
 */
public class BasicAuthFilter implements Filter {
    public static final String CHALLENGE = "Basic realm=\"Jira stand-in\"";

    private final Users users;
    private final JiraAuthenticationContext auth;

    public BasicAuthFilter(Users users, JiraAuthenticationContext auth) {
        this.users = users;
        this.auth = auth;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        StandinUser user = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                decoded = "";
            }
            int colon = decoded.indexOf(':');
            user = colon < 0 ? null : users.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
            if (user == null) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", CHALLENGE);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                return;
            }
        }
        if (user == null) {
            chain.doFilter(req, res);
            return;
        }
        final StandinUser signedIn = user;
        auth.setLoggedInUser(signedIn);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return signedIn.getName();
                }

                @Override
                public Principal getUserPrincipal() {
                    return signedIn::getName;
                }
            }, res);
        } finally {
            auth.clearLoggedInUser();
        }
    }

    @Override
    public void destroy() {
    }
}
