/** Stand-in host: SAL's {@code LoginUriProvider}; the host's sign-in page {@code /login.jsp} (HTTP Basic). */
package standin.web;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import org.springframework.stereotype.Component;
import standin.HostSettings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * {@code <base URL>/login.jsp?os_destination=<return URI>}. Asked while a user is signed in (that user may not open
 * the page), the URI also names that user ({@code &denied=<name>}), so that the sign-in page asks for another user
 * instead of sending the same one straight back.
 */
@Component
public class HostLoginUriProvider implements LoginUriProvider {
    /** Path of the sign-in page below the context path. */
    public static final String LOGIN_PATH = "/login.jsp";
    public static final String DESTINATION = "os_destination";
    public static final String DENIED = "denied";

    private final HostSettings hostSettings;
    private final JiraAuthenticationContext authenticationContext;

    public HostLoginUriProvider(HostSettings hostSettings, JiraAuthenticationContext authenticationContext) {
        this.hostSettings = hostSettings;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        StringBuilder uri = new StringBuilder(hostSettings.getBaseUrl()).append(LOGIN_PATH);
        uri.append('?').append(DESTINATION).append('=').append(encode(returnUri.toString()));
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (user != null) {
            uri.append('&').append(DENIED).append('=').append(encode(user.getName()));
        }
        return URI.create(uri.toString());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
