/*
 * Adds a note from a Jira form to the OTRS ticket linked to an issue and records the same text as
 * a Jira comment. doDefault only checks permission and shows the form. doExecute checks again and,
 * only for a confirmed and valid submission, calls updateOTRSTicket. That method builds an
 * OTRSRequest, sends it through OTRSHelper and then creates a Jira comment holding either the
 * entered text or the OTRS error. The context that controls prefixes and time-unit rules is looked
 * up from the issue on every call. The validation flags are exposed through getters so the form
 * can show a message for each problem.
 */
package de.galmelin.jira.plugins.otrs.actions;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.web.action.issue.AbstractCommentableIssue;

import de.galmelin.jira.plugins.otrs.model.OTRSRequest;
import de.galmelin.jira.plugins.otrs.model.OTRSResponse;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.OTRSHelper;
import de.galmelin.jira.plugins.otrs.util.OTRSConstants;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

@SupportedMethods ({ RequestMethod.GET, RequestMethod.POST })
public class OTRSCommentAction extends AbstractCommentableIssue {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(OTRSCommentAction.class);

	private final transient CommentManager commentManager;
	private final transient OTRSHelper otrsHelper;
	private final transient ConfigurationManager configurationManager;

	// Only a submission with confirm set is sent to OTRS; any other POST just shows the form
	// again.
	private boolean confirm = false;
	private String subject = "";
	private String comment = "";
	private boolean visibleForCustomer = false;
	private String timeUnit = "";
	// These three flags start false and are set only by isValidInput, one for each failed check.
	private boolean noSubject = false;
	private boolean noTimeUnit = false;
	private boolean invalidTimeUnit = false;

	public OTRSCommentAction(final SubTaskManager subTaskManager, final FieldScreenRendererFactory fieldScreenRendererFactory,
			final FieldManager fieldManager, final ProjectRoleManager projectRoleManager, final CommentService commentService,
			final UserUtil userUtil, final CommentManager commentManager, final OTRSHelper otrsHelper,
			final ConfigurationManager configurationManager) {
		super(subTaskManager, fieldScreenRendererFactory, fieldManager, projectRoleManager, commentService, userUtil);
		this.commentManager = commentManager;
		this.otrsHelper = otrsHelper;
		this.configurationManager = configurationManager;
	}

	@Override
	public String doDefault() throws Exception {
		if (!configurationManager.canCommentOtrsTicket(getIssueObject(), getLoggedInUser())) {
			return returnComplete(getHttpRequest().getContextPath() + getIssuePath());
		}
		return "input";
	}

	@RequiresXsrfCheck
	@SupportedMethods (RequestMethod.POST)
	protected String doExecute() throws Exception {
		String answer;
		// Permission is checked again because a POST can reach doExecute without going through
		// doDefault.
		if (!configurationManager.canCommentOtrsTicket(getIssueObject(), getLoggedInUser())) {
			answer = returnComplete(getHttpRequest().getContextPath() + getIssuePath());
		} else if (isConfirm() && isValidInput()) {
			answer = updateOTRSTicket();
		} else {
			answer = "input";
		}
		return answer;
	}

	private boolean isValidInput() {
		boolean isValidInput = true;
		if (StringUtils.isBlank(getSubject())) {
			noSubject = true;
			isValidInput = false;
		}
		// A time unit is required only when the issue's context enables time units and also
		// requires them; with no context both checks return false.
		if (isOtrsCommentWithTimeUnit() && isOtrsCommentWithTimeUnitRequired() && StringUtils.isBlank(getTimeUnit())) {
			noTimeUnit = true;
			isValidInput = false;
		}
		// This check holds in every context: any non-blank value must be digits only, so "15"
		// passes while "1.5" or "-2" sets invalidTimeUnit.
		if (StringUtils.isNotBlank(getTimeUnit()) && !NumberUtils.isDigits(getTimeUnit())) {
			invalidTimeUnit = true;
			isValidInput = false;
		}
		return isValidInput;
	}

	private String updateOTRSTicket() {
		LOG.debug("[updateOTRSTicket]: subject=" + getSubject() + " comment=" + getComment());
		// Without a context for the issue nothing is sent to OTRS and the error view is shown.
		String context = configurationManager.getContextFromIssue(getIssueObject());
		if (StringUtils.isNotBlank(context)) {
			LOG.debug("[updateOTRSTicket]: key=" + getIssueObject().getKey() + " context=" + context);
			OTRSRequest inputRequest = new OTRSRequest();
			// The subject gets the context's prefix added by the helper, while the body goes
			// through the helper's getNonEmptyString.
			String subjectForRequest = otrsHelper.getSubjectOfArticleWithPrefix(context, getSubject());
			String bodyForRequest = otrsHelper.getNonEmptyString(getComment());
			inputRequest.addArticleField(OTRSJson.Article.SUBJECT.getFieldName(), subjectForRequest);
			inputRequest.addArticleField(OTRSJson.Article.BODY.getFieldName(), bodyForRequest);
			// A customer-visible note is sent as article type "note-external" with the visibility
			// flag "1"; otherwise neither field is sent.
			if (visibleForCustomer) {
				inputRequest.addArticleField(OTRSJson.Article.ARTICLETYPE.getFieldName(), "note-external");
				inputRequest.addArticleField(OTRSJson.Article.ISVISIBLEFORCUSTOMER.getFieldName(), "1");
			}
			// The time unit field is left out of the request when nothing was entered.
			if (StringUtils.isNotBlank(getTimeUnit())) {
				inputRequest.addArticleField(OTRSJson.Article.TIME_UNIT.getFieldName(), getTimeUnit());
			}
			OTRSResponse response = otrsHelper.updateOtrsTicket(getIssueObject(), inputRequest, false);
			String jiraComment;
			// On success the Jira comment is the subject, a line separator and the comment text;
			// on failure the OTRS error text is stored instead, so the failure can be seen on the
			// issue.
			if (response.isSuccessful()) {
				jiraComment = StringUtils.join(new String[] { getSubject(), OTRSConstants.LINE_SEPARATOR, getComment() });
			} else {
				jiraComment = response.getError();
			}
			// By this point the request has already gone to OTRS, so a failure to create the Jira
			// comment returns "error" after the ticket update.
			try {
				commentManager.create(getIssueObject(), getLoggedInUser(), jiraComment, false);
			} catch (Exception e) {
				LOG.warn("[updateOTRSTicket]: Error while creating comment", e);
				return "error";
			}
			// After the comment is stored the user goes back to the issue page.
			return returnComplete(getHttpRequest().getContextPath() + getIssuePath());
		} else {
			LOG.error("[updateOTRSTicket]: No context for issue: " + getIssueObject().getKey());
			return "error";
		}
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public boolean isNoSubject() {
		return noSubject;
	}

	public boolean isNoTimeUnit() {
		return noTimeUnit;
	}

	public boolean isInvalidTimeUnit() {
		return invalidTimeUnit;
	}

	public boolean isVisibleForCustomer() {
		return visibleForCustomer;
	}

	public void setVisibleForCustomer(boolean visibleForCustomer) {
		this.visibleForCustomer = visibleForCustomer;
	}

	// Used during validation and by the view to decide whether to offer a time unit field; returns
	// false when the issue has no context.
	public boolean isOtrsCommentWithTimeUnit() {
		String context = configurationManager.getContextFromIssue(getIssueObject());
		if (StringUtils.isNotBlank(context)) {
			return configurationManager.isOtrsCommentWithTimeUnit(context);
		} else {
			return false;
		}
	}

	// Like isOtrsCommentWithTimeUnit, this falls back to false without a context, so a missing
	// context never makes the time unit mandatory.
	public boolean isOtrsCommentWithTimeUnitRequired() {
		String context = configurationManager.getContextFromIssue(getIssueObject());
		if (StringUtils.isNotBlank(context)) {
			return configurationManager.isOtrsCommentWithTimeUnitRequired(context);
		} else {
			return false;
		}
	}
}
