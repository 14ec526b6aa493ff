package de.galmelin.jira.plugins.sol.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL event queue.
 */
@Preload
public interface SolEventTask extends Entity {
	/**
	 * Get event handler id.
	 *
	 * @return Event handler id.
	 */
	int getHandlerId();

	/**
	 * Set event handler id.
	 *
	 * @param handlerId Event handler id to set.
	 */
	void setHandlerId(int handlerId);

	/**
	 * Get issue id.
	 *
	 * @return Issue id.
	 */
	long getIssueId();

	/**
	 * Set issue id.
	 *
	 * @param issueId Issue id to set.
	 */
	void setIssueId(long issueId);
	
	/**
	 * Get event data.
	 *
	 * @return Event data.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getData();

	/**
	 * Set event data.
	 *
	 * @param data Event data to set.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setData(String data);

    /**
     * Date of the queued event. It is passed to SolEventTaskDao.create together with the handler
     * id, issue id and data.
     */
    Timestamp getEventDate();
    void setEventDate(Timestamp eventDate);
}
