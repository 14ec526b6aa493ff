package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL operation queue.
 */
@Preload
public interface SolOperationTask extends Entity {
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
	 * Get operation type.
	 *
	 * @return Operation type.
	 */
    SolOperationPattern getOperationType();

	/**
	 * Set operation type.
	 *
	 * @param operationPattern Operation type.
	 */
    void setOperationType(SolOperationPattern operationPattern);

	/**
	 * Get operation data.
	 *
	 * @return Operation data.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getData();

	/**
	 * Set operation data.
	 *
	 * @param data Operation data to set.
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
	 * @param created Created data to set.
	 */
    void setCreated(Timestamp created);

	/**
	 * Get trials.
	 *
	 * @return Trials.
	 */    
    int getTrials();

	/**
	 * Set trials.
	 *
	 * @param trials Trials to set.
	 */
    void setTrials(int trials);
}
