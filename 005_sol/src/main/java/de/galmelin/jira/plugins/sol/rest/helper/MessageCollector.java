/*
 * Collects result messages for a REST response. Each add method builds a key from an object prefix
 * plus an identifier, and picks a fixed ident code, a description and a colour type. It then
 * passes these to addMessage, which appends the message and raises the error flag for error
 * entries. The add methods can only turn the flag on; only setHasErrorMessage can turn it off. The
 * message list and the message fields carry Jackson annotations, so the collector can be written
 * out as a JSON body.
 */
package de.galmelin.jira.plugins.sol.rest.helper;

import de.galmelin.jira.plugins.sol.enums.SolObjectPattern;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * Temporary message storage class to collect messages and track whether an error occurred
 * 
 */
@SuppressWarnings("unused")
public class MessageCollector {

    /**
     * Prefixes use the enum constant names, so ISSUE_PREFIX is /ISSUE/ and an issue key such as
     * ABC-1 becomes the key /ISSUE/ABC-1. Accounts use a literal prefix instead.
     */
    private static final String ISSUE_PREFIX = "/" + SolObjectPattern.ISSUE.name() + "/";
    private static final String EVENT_PREFIX = "/" + SolObjectPattern.EVENT.name() + "/";
    private static final String ACCOUNT_PREFIX = "/ACCOUNT/";
    private static final String OPERATION_PREFIX = "/" + SolObjectPattern.OPERATION.name() + "/";

    /**
     * Every add method appends to whatever list this field holds, so setMessages changes where
     * later messages go and must not be given null.
     */
    @JsonProperty
    private List<Message> messages;

    /**
     * Starts false and turns true with the first error message. Success messages added later do
     * not clear it.
     */
    private Boolean hasErrorMessage;

    /**
     * Both fields are set up here so the add methods can append at once, and a collector holding
     * only success messages reports false.
     */
    public MessageCollector() {
        this.messages = new ArrayList<Message>();
        this.hasErrorMessage = Boolean.FALSE;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public Boolean getHasErrorMessage() {
        return hasErrorMessage;
    }

    public void setHasErrorMessage(Boolean hasErrorMessage) {
        this.hasErrorMessage = hasErrorMessage;
    }

    /**
     * Success messages pass FALSE, so they never touch the error flag; green and red are the type
     * strings stored in each message.
     */
    public void addIssueCreationSuccess(String issueKey) {
        String key = ISSUE_PREFIX + issueKey;
        String description = String.format("%s has been created successfully", key);
        addMessage(key, "ISSUE_CREATED_SUCCESSFULLY", description, "green", Boolean.FALSE);
    }

    /**
     * There is no issue key to report here, so the key is empty and the description is a fixed
     * text.
     */
    public void addIssueCreationError() {
        String key = "";
        String description = String.format("Issue creation has failed", key);
        addMessage(key, "ISSUE_CREATION_FAILED", description, "red", Boolean.TRUE);
    }

    public void addIssueUpdateSuccess(String issueKey) {
        String key = ISSUE_PREFIX + issueKey;
        String description = String.format("%s has been updated successfully", key);
        addMessage(key, "ISSUE_UPDATED_SUCCESSFULLY", description, "green", Boolean.FALSE);
    }

    public void addIssueUpdateError(String issueKey) {
        String key = ISSUE_PREFIX + issueKey;
        setHasErrorMessage(Boolean.TRUE);
        String description = String.format("Update of issue %s has failed", key);
        addMessage(key, "ISSUE_UPDATE_FAILED", description, "red", Boolean.TRUE);
    }

    public void addIssueTransitionSuccess(String issueKey) {
        String key = ISSUE_PREFIX + issueKey;
        String description = String.format("Status change of %s was successfully", key);
        addMessage(key, "ISSUE_TRANSITION_SUCCESSFULLY", description, "green", Boolean.FALSE);
    }

    public void addIssueTransitionError(String issueKey) {
        String key = ISSUE_PREFIX + issueKey;
        String description = String.format("status change of %s has failed", key);
        addMessage(key, "ISSUE_TRANSITION_FAILED", description, "red", Boolean.TRUE);
    }

    /**
     * The key holds only the event name, for example /EVENT/created for an event named created.
     * The operation appears only in the description, through its string form.
     */
    public void addTaskOnEventSuccess(String eventname, SolOperationPattern operation) {
        String key = EVENT_PREFIX + eventname;
        String description = String.format("Creation of %s task for event %s was successful", operation, eventname);
        addMessage(key, "IDENT_TASK_CREATED_SUCCESSFULLY", description, "green", Boolean.FALSE);
    }

    public void addTaskOnEventError(String eventname, SolOperationPattern operation) {
        String key = EVENT_PREFIX + eventname;
        String description = String.format("Creation of %s task for event %s has failed", operation, eventname);
        addMessage(key, "IDENT_TASK_CREATION_FAILED", description, "red", Boolean.TRUE);
    }

    /**
     * Unlike the fixed texts above, the description here comes from the caller.
     */
    public void addEventError(String eventname, String description) {
        String key = EVENT_PREFIX + eventname;
        addMessage(key, "IDENT_TASK_CREATION_FAILED", description, "red", Boolean.TRUE);
    }

    /**
     * The operation is appended in its string form after /OPERATION/.
     */
    public void addOperationError(SolOperationPattern operation, String description) {
        String key = OPERATION_PREFIX + operation;
        addMessage(key, "IDENT_OPERATION_FAILED", description, "red", Boolean.TRUE);
    }

    public void addAccountError(String accountId) {
        String key = ACCOUNT_PREFIX + accountId;
        addMessage(key, "IDENT_ACCOUNT_ERROR",
                "account is unknown or disabled. Disabled accounts could be caused by an invalid app license ", "red",
                Boolean.TRUE);
    }

    /**
     * Every add method ends here and messages are kept in call order. The flag is only ever set
     * here, never cleared, and isErrorMessage is unboxed, so it must not be null.
     */
    public void addMessage(String key, String ident, String description, String type, Boolean isErrorMessage) {
        if (isErrorMessage) {
            setHasErrorMessage(Boolean.TRUE);
        }
        messages.add(new Message(key, ident, description, type));
    }

    @Override
    public String toString() {
        return "MessageCollector [messages=" + messages + ", hasErrorMessage=" + hasErrorMessage + "]";
    }

    // INNER CLASS
    private class Message {

        /**
         * Each field is annotated so Jackson writes it even though the class has no getters.
         */
        @JsonProperty
        private String key;
        @JsonProperty
        private String ident;
        @JsonProperty
        private String description;
        @JsonProperty
        private String type;

        public Message(String key, String ident, String description, String type) {
            this.key = key;
            this.ident = ident;
            this.description = description;
            this.type = type;
        }

        @Override
        public String toString() {
            return "Message [key=" + key + ", ident=" + ident + ", description=" + description + ", type=" + type
                    + "]";
        }

    }

}
