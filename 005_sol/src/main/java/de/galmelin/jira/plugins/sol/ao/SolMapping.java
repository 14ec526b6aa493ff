package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

/**
 * SOL mapping table.
 */
@Preload
public interface SolMapping extends Entity {
	/**
	 * Get mapping name.
	 *
	 * @return Mapping name.
	 */
	String getName();

	/**
	 * Set mapping name.
	 *
	 * @param name Name to set.
	 */
	void setName(String name);

	/**
	 * Get description.
	 *
	 * @return Description.
	 */
	String getDescription();

	/**
	 * Set description.
	 *
	 * @param description Description to set.
	 */
	void setDescription(String description);

	/**
	 * Get operation type.
	 *
	 * @return Operation type.
	 */
	SolOperationPattern getOperationType();

	/**
	 * Set operation type.
	 *
	 * @param operationType Operation type to set.
	 */
	void setOperationType(SolOperationPattern operationType);

	/**
	 * Get operation mapping.
	 *
	 * @return Operation mapping.
	 */
	@OneToMany
	SolMappingEntry[] getMappingEntry();

	/**
	 * Event mappings that reference this mapping through SolEventMapping.getSolMapping. Active
	 * Objects resolves this one-to-many from that reference, so it has no setter.
	 */
	@OneToMany
	SolEventMapping[] getEventMapping();
}
