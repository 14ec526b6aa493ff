package de.galmelin.jira.plugins.sol.beans;

import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;

/**
 * Holds the values of the event handler form: what was posted, or what a stored handler holds.
 * Nothing is set by the constructor, so a value that was not given stays null. path, method and
 * body are the parts of the handler's data.
 */
public class SolEventHandlerHelperBean {

	private String accountId;
	private String project;
	private String issueType;
	private SolEventPattern eventPattern;
	/**
	 * The event type id, or "*" for all events.
	 */
	private String event;
	private SolActivityPattern activity;
	private String reference;
	private String modus;
	private String path;
	private String method;
	private String body;

	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public String getIssueType() {
		return issueType;
	}
	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}
	public SolEventPattern getEventPattern() {
		return eventPattern;
	}
	public void setEventPattern(SolEventPattern eventPattern) {
		this.eventPattern = eventPattern;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public SolActivityPattern getActivity() {
		return activity;
	}
	public void setActivity(SolActivityPattern activity) {
		this.activity = activity;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getModus() {
		return modus;
	}
	public void setModus(String modus) {
		this.modus = modus;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "SolEventHandlerHelperBean [accountId=" + accountId + ", project=" + project + ", issueType="
				+ issueType + ", eventPattern=" + eventPattern + ", event=" + event + ", activity=" + activity
				+ ", reference=" + reference + ", modus=" + modus + ", path=" + path + ", method=" + method
				+ ", body=" + body + "]";
	}

}
