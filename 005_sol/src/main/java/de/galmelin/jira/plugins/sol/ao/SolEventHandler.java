package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL event handler entity.
 */
@Preload
public interface SolEventHandler extends Entity {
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
	 * Get project key.
	 *
	 * @return Project key.
	 */
	String getProjectKey();

	/**
	 * Set project key.
	 *
	 * @param projectKey Project key to set.
	 */
	void setProjectKey(String projectKey);

	/**
	 * Get issue type id.
	 *
	 * @return Issue type id.
	 */
	String getIssueTypeId();

	/**
	 * Set issue type id.
	 *
	 * @param issueTypeId Issue type id to set.
	 */
	void setIssueTypeId(String issueTypeId);

	/**
	 * Event pattern to match. findByParams treats a stored ALL as matching every pattern.
	 */
	SolEventPattern getEventPattern();
	void setEventPattern(SolEventPattern eventPattern);
	/**
	 * Event type id. findByParams treats a stored '*' as matching every event type.
	 */
	String getEventTypeId();
	void setEventTypeId(String eventTypeId);
	SolActivityPattern getActivityPattern();
	void setActivityPattern(SolActivityPattern activityPattern);
	@StringLength(StringLength.UNLIMITED)
	String getData();
	@StringLength(StringLength.UNLIMITED)
	void setData(String data);
	/**
	 * Customer reference. Together with the account id, it identifies the handler in
	 * createOrUpdate.
	 */
	String getCustomerRef();
	void setCustomerRef(String customerRef);
	/**
	 * Processing modus. createOrUpdate stores "async" when none is given.
	 */
	String getModus();
	void setModus(String modus);
}
