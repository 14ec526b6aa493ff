/*
 * Jackson bean that wraps a single SolFormContentBean under the JSON property form. The
 * no-argument constructor leaves form null until it is set.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import org.codehaus.jackson.annotate.JsonProperty;

public class SolFormBean {

	@JsonProperty
	private SolFormContentBean form;

	// CONSTRUCTORS

	public SolFormBean() {
	}

	public SolFormBean(final SolFormContentBean form) {
		this.form = form;
	}

	// GETTER/SETTER

	public SolFormContentBean getForm() {
		return form;
	}

	public void setForm(final SolFormContentBean form) {
		this.form = form;
	}

	@Override
	public String toString() {
		return "SolFormBean [form=" + form + "]";
	}

}
