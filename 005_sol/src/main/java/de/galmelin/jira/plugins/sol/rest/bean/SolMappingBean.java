package de.galmelin.jira.plugins.sol.rest.bean;

import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

/**
 * An operation scheme as the create call receives it: name, description and operation type. No
 * field is validated here and each may be null.
 */
public class SolMappingBean {

	private String				name;
	private String				description;
	private SolOperationPattern	operationType;

	// CONSTRUCTORS

	public SolMappingBean() {
	}

	// GETTER/SETTER

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public SolOperationPattern getOperationType() {
		return operationType;
	}

	public void setOperationType(final SolOperationPattern operationType) {
		this.operationType = operationType;
	}

	@Override
	public String toString() {
		return "SolMappingBean [name=" + name + ", description=" + description + ", operationType=" + operationType + "]";
	}

}
