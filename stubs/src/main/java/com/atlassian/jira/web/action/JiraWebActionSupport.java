/** Stand-in for Jira's JiraWebActionSupport (API type; only the members the plug-ins call). */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import webwork.action.Action;
import webwork.action.ActionContext;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Base of Jira's web actions: the default command flow, errors kept in maps, the logged-in user and the request. */
public class JiraWebActionSupport implements Action, Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<String, String> errors = new LinkedHashMap<>();
    private final Collection<String> errorMessages = new ArrayList<>();

    /** The default command: validates, answers {@link #INPUT} on errors, else runs {@link #doExecute()}. */
    @Override
    public String execute() throws Exception
    {
        doValidation();
        if (getHasErrors())
            return INPUT;
        return doExecute();
    }

    /** The {@code !default} command: shows the input view. */
    public String doDefault() throws Exception
    {
        return INPUT;
    }

    protected String doExecute() throws Exception
    {
        return SUCCESS;
    }

    protected void doValidation()
    {
    }

    /** Records an error of the input field {@code field}. */
    public void addError(String field, String message)
    {
        errors.put(field, message);
    }

    /** Records an error not tied to a field. */
    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }

    /** Field name to error message. */
    public Map<String, String> getErrors()
    {
        return errors;
    }

    public Collection<String> getErrorMessages()
    {
        return errorMessages;
    }

    public boolean getHasErrors()
    {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public ApplicationUser getLoggedInUser()
    {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public UserManager getUserManager()
    {
        return ComponentAccessor.getUserManager();
    }

    /** The servlet request of this action. */
    public HttpServletRequest getHttpRequest()
    {
        return ActionContext.getRequest();
    }

    /** Redirects the browser to {@code url} (relative to the request when it has no leading slash) and answers {@link #NONE}. */
    public String returnComplete(String url)
    {
        final HttpServletResponse response = ActionContext.getResponse();
        if (response != null)
        {
            try
            {
                response.sendRedirect(url);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return NONE;
    }
}
