package de.galmelin.jira.plugins.sol.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL transaction log table.
 */
@Preload
public interface SolTransactionLog extends Entity {
    /**
     * Get account id.
     *
     * @return Account id.
     */
    String getAccountId();

    /**
     * Set account id.
     *
     * @param accountId Account id to set.
     */
    void setAccountId(String accountId);

    /**
     * Get Jira issue key.
     *
     * @return Issue key.
     */
    String getIssueKey();

    /**
     * Set Jira issue key.
     *
     * @param issueKey Jira issue key.
     */
    void setIssueKey(String issueKey);

    /**
     * Get SOL object key.
     *
     * @return SOL object key.
     */
    String getRemoteObject();

    /**
     * Set SOL object key.
     *
     * @param remoteObject SOL object key.     
     */
    void setRemoteObject(String remoteObject);

    /**
     * Get SOL event.
     *
     * @return SOL event.
     */
    String getEvent();

    /**
     * Set SOL event.
     *
     * @param event SOL event.
     */
    void setEvent(String event);

    /**
     * Get username.
     *
     * @return Username.
     */
    String getUsername();

    /**
     * Set username.
     *
     * @param username Username.
     */
    void setUsername(String username);

    /**
     * Get status.
     *
     * @return Status.
     */
    String getStatus();

    /**
     * Set status.
     *
     * @param status Status.
     */
    void setStatus(String status);

    /**
     * Get message.
     *
     * @return Message.
     */
    String getMessage();

    /**
     * Set message.
     *
     * @param message Message.
     */
    void setMessage(String message);

    /**
     * Get data.
     *
     * @return Data.
     */
    @StringLength(StringLength.UNLIMITED)
    String getData();

    /**
     * Set data.
     *
     * @param data Data.
     */
    @StringLength(StringLength.UNLIMITED)
    void setData(String data);

    /**
     * Get created date.
     *
     * @return Created date.
     */
    Timestamp getCreated();

    /**
     * Set created date.
     *
     * @param created Created date.
     */
    void setCreated(Timestamp created);
}
