package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * SOL event mapping entity.
 */
@Preload
public interface SolEventMapping extends Entity {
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
	 * Get operation event.
	 *
	 * @return Operation event.
	 */
	String getEvent();

	/**
	 * Set operation event.
	 *
	 * @param event Operation event.
	 */
	void setEvent(String event);

	/**
	 * Get operation event pattern.
	 *
	 * @return Operation event pattern.
	 */
    SolOperationPattern getOperationPattern();

	/**
	 * Set operation event pattern.
	 *
	 * @param operationPattern Operation event pattern.
	 */
    void setOperationPattern(SolOperationPattern operationPattern);

	/**
	 * Get event modus.
	 *
	 * @return Event modus.
	 */
    String getModus();

	/**
	 * Set event modus.
	 *
	 * @param modus Event modus.
	 */
    void setModus(String modus);

	/**
	 * Get SOL operation mapping.
	 *
	 * @return SOL operation mapping.
	 */
    SolMapping getSolMapping();

	/**
	 * Set SOL operation mapping.
	 *
	 * @param solMapping SOL operation mapping.
	 */
    void setSolMapping(SolMapping solMapping);
}
