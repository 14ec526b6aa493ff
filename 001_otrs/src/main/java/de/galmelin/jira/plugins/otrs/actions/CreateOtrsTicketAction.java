/*
 * Backs a Jira form that creates an OTRS ticket for the selected issue under a chosen context. A
 * GET runs doDefault: it checks permission, warns if the issue already has a ticket id, and
 * otherwise pre-fills queue and customer from the custom fields configured for the context. The
 * form posts context, queue and customer back through the setters, and doExecute re-checks
 * permission, asks OTRSHelper to create the ticket and keeps the returned link title and URL for
 * the success view. The result strings "input", "error" and "success" select the view.
 */
package de.galmelin.jira.plugins.otrs.actions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.otrs.model.OTRSResponse;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldUtils;
import de.galmelin.jira.plugins.otrs.util.OTRSHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SupportedMethods ({ RequestMethod.GET, RequestMethod.POST })
public class CreateOtrsTicketAction extends AbstractIssueSelectAction {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(CreateOtrsTicketAction.class);

	private final transient OTRSHelper otrsHelper;
	private final transient ConfigurationManager configurationManager;
	private final transient CustomFieldManager customFieldManager;
	private final transient PageBuilderService pageBuilderService;

	// Read by the view: "warning" when a ticket already exists, "error" when the helper returns
	// null, or else the helper's own error text.
	private String error = "";
	private String linktitle = "";
	private String linkurl = "";
	private String queue = "";
	private String customer = "";

	// Null or blank means no context has been chosen yet, so doDefault skips every check and only
	// shows the form.
	private String context = null;
	private boolean readonly = false;

	public CreateOtrsTicketAction(final OTRSHelper otrsHelper, final ConfigurationManager configurationManager,
			final CustomFieldManager customFieldManager, final PageBuilderService pageBuilderService) {
		this.otrsHelper = otrsHelper;
		this.configurationManager = configurationManager;
		this.customFieldManager = customFieldManager;
		this.pageBuilderService = pageBuilderService;
	}

	public String doDefault() {
		initPageResources();
		String answer = "error";
		Issue issue = getIssueObject();
		if (StringUtils.isNotBlank(context)) {
			if (!configurationManager.canCreateOtrsTicket(issue, getLoggedInUser(), context)) {
				// Without permission the user is sent back to the issue page, built from the
				// servlet context path plus the issue path.
				return returnComplete(getHttpRequest().getContextPath() + getIssuePath());
			}
			String otrsKey = otrsHelper.getOtrsTicketIdAsString(issue);
			if (StringUtils.isNotBlank(otrsKey)) {
				LOG.debug("[doDefault]: OTRS ticket already exists: " + otrsKey);
				// Answer stays "error" here, so the error view is shown with error set to
				// "warning" rather than the input form.
				setError("warning");
			} else {
				setReadonly(configurationManager.isCreateOtrsTicketActionReadOnly(context));
				String customerField = configurationManager.getCustomFieldWithOtrsCustomer(context);
				String queueField = configurationManager.getCustomFieldWithOtrsQueue(context);
				String customerValue = FieldUtils.getCustomFieldValueAsString(issue, customerField);
				String queueValue = FieldUtils.getCustomFieldValueAsString(issue, queueField);
				// Blank values become "" so the form shows an empty field instead of null or
				// whitespace.
				if (StringUtils.isBlank(customerValue)) {
					customerValue = "";
				}
				if (StringUtils.isBlank(queueValue)) {
					queueValue = "";
				}
				setCustomer(customerValue);
				setQueue(queueValue);
				answer = "input";
			}
			return answer;
		}
		// Reached only without a context; the user then picks one from getContextsForDropDown and
		// the form is reloaded.
		return "input";
	}

	@Override
	protected void doValidation() {
		LOG.debug("doValidation started");
	}

	@RequiresXsrfCheck
	@SupportedMethods (RequestMethod.POST)
	protected String doExecute() {
		initPageResources();
		String answer = "error";
		LOG.debug("doExecute started");
		// Checked again here because a POST can reach doExecute without passing doDefault.
		if (!configurationManager.canCreateOtrsTicket(getIssueObject(), getLoggedInUser(), getContext())) {
			return returnComplete(getHttpRequest().getContextPath() + getIssuePath());
		}
		// Uses the queue, customer and context values posted back by the form, which the user may
		// have edited unless readonly was set.
		OTRSResponse ticketInfo = otrsHelper.createOtrsTicket(getIssueObject(), getQueue(), getCustomer(), getContext());
		if (ticketInfo != null) {
			if (ticketInfo.isSuccessful()) {
				RemoteIssueLink link = ticketInfo.getLink();
				setLinktitle(link.getTitle());
				setLinkurl(link.getUrl());
				answer = "success";
			} else {
				setError(ticketInfo.getError());
			}
		} else {
			// A null response from the helper is treated as a generic failure.
			setError("error");
		}
		return answer;
	}

	public String getContext() {
		return context;
	}

	public void setContext(final String context) {
		this.context = context;
	}

	public String getError() {
		return error;
	}

	public void setError(final String error) {
		LOG.debug("setError started: " + error);
		this.error = error;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(final String queue) {
		LOG.debug("setQueue: " + queue);
		this.queue = queue;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(final String customer) {
		LOG.debug("setCustomer: " + customer);
		this.customer = customer;
	}

	public String getLinktitle() {
		return linktitle;
	}

	public void setLinktitle(final String linktitle) {
		LOG.debug("setLinktitel: " + linktitle);
		this.linktitle = linktitle;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public void setLinkurl(final String linkurl) {
		LOG.debug("setLinkurl: " + linkurl);
		this.linkurl = linkurl;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(final boolean readonly) {
		this.readonly = readonly;
	}

	public Set<String> getAllContexts() {
		return configurationManager.getAllContexts();
	}

	public Map<String, String> getContextsForDropDown() {
		Set<String> contexts = getAllContexts();
		Map<String, String> results = new HashMap<String, String>();
		// A blank entry gives the dropdown an empty first choice; since this is a HashMap, the
		// order of the other entries is not fixed.
		results.put("", "");
		for (String item : contexts) {
			// Each context is looked up as a custom field id and skipped if no such field exists;
			// a field named "Support" with id "customfield_10100" gets the label "Support
			// (customfield_10100)".
			CustomField customField = customFieldManager.getCustomFieldObject(item);
			if (customField != null) {
				results.put(item, customField.getName() + " (" + item + ")");
			}
		}
		return results;
	}

	protected void initPageResources() {
		// Called at the start of both doDefault and doExecute, so every view this action renders
		// has its web resources loaded.
		pageBuilderService.assembler().resources().requireContext("create-otrs-ticket-action");
	}
}
