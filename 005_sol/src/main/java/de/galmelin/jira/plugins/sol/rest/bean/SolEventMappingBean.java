/*
 * Mutable bean holding one event mapping: an account, an event name, a mode string, an operation
 * pattern and a mapping id. It has a no-argument constructor and setters so it can be filled after
 * creation.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

/**
 * <dl>
 * <dt>Description</dt>
 * <dd>Used to map incoming events to operations</dd>
 * </dl>
 */
public class SolEventMappingBean {

	private String accountId;
	private String event;
	private String modus;
	private SolOperationPattern operationPattern;
	/**
	 * Boxed, so it may be null, for example after the no-argument constructor when no id has been
	 * set.
	 */
	private Integer solMappingId;

	// CONSTRUCTORS

	public SolEventMappingBean() {
	}

	/**
	 * Assigns all five values as given, with no checks; nulls are stored unchanged.
	 */
	public SolEventMappingBean(final String accountId, final String event, final String modus,
			final SolOperationPattern pattern, final Integer solMappingId) {
		this.accountId = accountId;
		this.event = event;
		this.modus = modus;
		operationPattern = pattern;
		this.solMappingId = solMappingId;
	}

	// GETTER/SETTER

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(final String accountId) {
		this.accountId = accountId;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(final String event) {
		this.event = event;
	}

	public SolOperationPattern getOperationPattern() {
		return operationPattern;
	}

	/**
	 * Sets the field that getOperationPattern reads.
	 */
	public void setSolOperationPattern(final SolOperationPattern pattern) {
		operationPattern = pattern;
	}

	public Integer getSolMappingId() {
		return solMappingId;
	}

	public void setSolMappingId(final Integer solMappingId) {
		this.solMappingId = solMappingId;
	}

	public String getModus() {
		return modus;
	}

	public void setModus(final String modus) {
		this.modus = modus;
	}

	/**
	 * Prints every field, and null values appear as the text null.
	 */
	@Override
	public String toString() {
		return "SolEventMappingBean [accountId=" + accountId + ", event=" + event + ", modus=" + modus + ", operationPattern=" + operationPattern + ", solMappingId="
				+ solMappingId + "]";
	}

}
