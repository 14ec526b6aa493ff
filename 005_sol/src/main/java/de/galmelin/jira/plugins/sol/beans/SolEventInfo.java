package de.galmelin.jira.plugins.sol.beans;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;

import java.sql.Timestamp;
import java.util.Date;

/***
 * Bean for jira issue event info 
 *
 */
public class SolEventInfo {
	/***
	 * Jira issue event
	 */
	private IssueEvent eventIssue;
	/***
	 * Field: hasAttachmentChange
	 */
	private Boolean hasAttachmentChange;
	private Boolean hasFieldChange;
	private String changedFieldsJsonString;
	private Issue issue;
	private Date time;
	private String projectKey;
	private String issueTypeId;
	private Long eventTypeId;
	
	/***
	 * Constructor of <b>SolEventInfo</b>, takes event type, time, issue, project key and issue type from the event
	 * @param issueEvent - Jira issue event
	 * @param changedFieldsJsonString - changed fields as JSON string
	 */
	public SolEventInfo(IssueEvent issueEvent, String changedFieldsJsonString) {
		this.eventIssue = issueEvent;
		// Both change flags always start false and change only through their setters.
		this.hasAttachmentChange = Boolean.FALSE;
		this.hasFieldChange = Boolean.FALSE;
		this.changedFieldsJsonString = changedFieldsJsonString;
		this.eventTypeId = issueEvent.getEventTypeId();
		this.time = issueEvent.getTime();
		// issueEvent and its issue must be non-null, and the issue must have a project. The
		// project key and issue type are copied once here.
		this.issue = issueEvent.getIssue();		
		this.projectKey = issue.getProjectObject().getKey();
		this.issueTypeId = issue.getIssueTypeId();
	}
	/***
	 * Getter for field <b>eventIssue</b>
	 * @return Jira issue event
	 */
	public IssueEvent getEventIssue() {
		return eventIssue;
	}
	/***
	 * Setter for field <b>eventIssue</b>
	 * @param eventIssue - Jira issue event
	 */
	public void setEventIssue(IssueEvent eventIssue) {
		// Replaces only the event. The event type, time, issue, project key and issue type keep
		// the values taken from the constructor's event.
		this.eventIssue = eventIssue;
	}
	/***
	 * Getter for field <b>hasAttachmentChange</b>
	 * @return hasAttachmentChange
	 */
	public Boolean getHasAttachmentChange() {
		return hasAttachmentChange;
	}
	/***
	 * Setter for field <b>hasAttachmentChange</b>
	 * @param hasAttachmentChange
	 */
	public void setHasAttachmentChange(Boolean hasAttachmentChange) {
		this.hasAttachmentChange = hasAttachmentChange;
	}
	
	public Boolean getHasFieldChange() {
		return hasFieldChange;
	}
	public void setHasFieldChange(Boolean hasFieldChange) {
		this.hasFieldChange = hasFieldChange;
	}
	
	public String getChangedFieldsJsonString() {
		return changedFieldsJsonString;
	}
	public void setChangedFieldsJsonString(String changedFieldsJsonString) {
		this.changedFieldsJsonString = changedFieldsJsonString;
	}
	/***
	 * Getter for field <b>issue</b>
	 * @return issue - Jira issue
	 */
	public Issue getIssue() {
		return issue;
	}
	/***
	 * Setter for field <b>issue</b>
	 * @param issue - Jira issue
	 */
	public void setIssue(Issue issue) {
		// Replaces only the issue. projectKey and issueTypeId keep the values taken from the
		// constructor's issue.
		this.issue = issue;
	}
	/***
	 * Getter for field <b>time</b>
	 * @return time - event time
	 */
	public Date getTime() {
		return time;
	}
	
	/**
	 * Requires time to be non-null. The Timestamp marks the same millisecond instant, e.g. a Date
	 * of 1500 ms gives a Timestamp of 1500 ms.
	 */
	public Timestamp getTimestamp() {
		return new Timestamp(time.getTime());
	}
	
	/***
	 * Setter for field <b>time</b>
	 * @param time - event time
	 */
	public void setTime(Date time) {
		this.time = time;
	}
	
	/***
	 * Getter for field <b>projectKey</b>
	 * @return project key
	 */
	public String getProjectKey() {
		return projectKey;
	}
	/***
	 *  Setter for field <b>projectKey</b>
	 * @param projectKey
	 */
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	/***
	 * Getter for field <b>issueTypeId</b>
	 * @return issue type id
	 */
	public String getIssueTypeId() {
		return issueTypeId;
	}
	/***
	 * Setter for field <b>issueTypeId</b>
	 * @param issueTypeId
	 */
	public void setIssueTypeId(String issueTypeId) {
		this.issueTypeId = issueTypeId;
	}
	/***
	 * Getter for field <b>eventTypeId</b>
	 * @return event type id
	 */
	public Long getEventTypeId() {
		return eventTypeId;
	}
	/***
	 *  Setter for field <b>eventTypeId</b>
	 * @param eventTypeId
	 */
	public void setEventTypeId(Long eventTypeId) {
		this.eventTypeId = eventTypeId;
	}
	
	@Override
	public String toString() {
		// Includes the whole event, issue and changed-fields JSON, so the output can be long.
		return "SolEventInfo [eventIssue=" + eventIssue + ", hasAttachmentChange=" + hasAttachmentChange
				+ ", hasFieldChange=" + hasFieldChange + ", changedFieldsJsonString=" + changedFieldsJsonString
				+ ", issue=" + issue + ", time=" + time + ", projectKey=" + projectKey + ", issueTypeId="
				+ issueTypeId + ", eventTypeId=" + eventTypeId + "]";
	}
	
}
