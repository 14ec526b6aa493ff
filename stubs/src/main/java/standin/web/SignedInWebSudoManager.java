/** Stand-in host: SAL's {@code WebSudoManager}; a signed-in request passes, an anonymous one is sent to sign in. */
package standin.web;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import org.springframework.stereotype.Component;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

/** The host has no second sign-in for web sudo: the HTTP Basic sign-in of the request is enough. */
@Component
public class SignedInWebSudoManager implements WebSudoManager {
    private final LoginUriProvider loginUriProvider;

    public SignedInWebSudoManager(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (request == null || request.getRemoteUser() == null) {
            throw new WebSudoSessionException("Not signed in");
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        try {
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(url.toString())).toASCIIString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
