/*
 * Carries one event handler's settings as nine strings: account id, project key, issue type id,
 * event pattern, event type id, activity pattern, data, customer reference and modus. It is a
 * mutable bean with a full and an empty constructor, and no value is checked or defaulted, so any
 * field may be null.
 */
package de.galmelin.jira.plugins.sol.configuration;

public class SolEventHandlerWrapper {

    private String accountId;

    private String projectKey;

    private String issueTypeId;

    private String eventPattern;

    private String eventTypeId;

    private String activityPattern;

    private String data;

    private String customerRef;

    /**
     * Stored and exposed like the other fields, but toString leaves it out.
     */
    private String modus;

    /**
     * All nine parameters are strings, so the compiler cannot catch a swap. Passing a project key
     * where the account id belongs builds a handler with the two fields mixed.
     */
    public SolEventHandlerWrapper(String accountId, String projectKey, String issueTypeId, String eventPattern, String eventTypeId, String activityPattern,
            String data, String customerRef, String modus) {
        super();
        this.accountId = accountId;
        this.projectKey = projectKey;
        this.issueTypeId = issueTypeId;
        this.eventPattern = eventPattern;
        this.eventTypeId = eventTypeId;
        this.activityPattern = activityPattern;
        this.data = data;
        this.customerRef = customerRef;
        this.modus = modus;
    }

    /**
     * Leaves every field null for filling through the setters.
     */
    public SolEventHandlerWrapper() {
        super();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public String getEventPattern() {
        return eventPattern;
    }

    public void setEventPattern(String eventPattern) {
        this.eventPattern = eventPattern;
    }

    public String getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(String eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public String getActivityPattern() {
        return activityPattern;
    }

    public void setActivityPattern(String activityPattern) {
        this.activityPattern = activityPattern;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCustomerRef() {
        return customerRef;
    }

    public void setCustomerRef(String customerRef) {
        this.customerRef = customerRef;
    }

    public String getModus() {
        return modus;
    }

    public void setModus(String modus) {
        this.modus = modus;
    }

    /**
     * modus is not printed, so two handlers that differ only in modus give the same text.
     */
    @Override
    public String toString() {
        return "SolEventHandlerWrapper [accountId=" + accountId + ", projectKey=" + projectKey + ", issueTypeId=" + issueTypeId + ", eventPattern="
                + eventPattern + ", eventTypeId=" + eventTypeId + ", activityPattern=" + activityPattern + ", data=" + data + ", customerRef=" + customerRef
                + "]";
    }
}
