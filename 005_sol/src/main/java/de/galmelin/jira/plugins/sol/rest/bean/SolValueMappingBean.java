package de.galmelin.jira.plugins.sol.rest.bean;

/**
 * One value mapping of a mapping entry: a source value and the target value it becomes. Either may
 * be null.
 */
public class SolValueMappingBean {

	private String	sourceValue;
	private String	targetValue;

	// CONSTRUCTORS

	public SolValueMappingBean() {
	}

	// GETTER/SETTER

	public String getSourceValue() {
		return sourceValue;
	}

	public void setSourceValue(final String sourceValue) {
		this.sourceValue = sourceValue;
	}

	public String getTargetValue() {
		return targetValue;
	}

	public void setTargetValue(final String targetValue) {
		this.targetValue = targetValue;
	}

	@Override
	public String toString() {
		return "SolValueMappingBean [sourceValue=" + sourceValue + ", targetValue=" + targetValue + "]";
	}

}
