package de.galmelin.jira.plugins.sol.rest.bean;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The form inside a {@link SolFormBean}: the object's key, type, identity and title, the actions
 * the form offers and one map per attribute (attribute, title, type, position, value, ...).
 */
public class SolFormContentBean {

	/**
	 * Jackson binds these private fields by name. identity is absent from create forms and then
	 * stays null.
	 */
	@JsonProperty private String key;
	@JsonProperty private String type;
	@JsonProperty private String identity;
	@JsonProperty private String title;
	@JsonProperty private List<Map<String, String>> actions;
	@JsonProperty private List<Map<String, Object>> attributevalues;

	// CONSTRUCTORS

	public SolFormContentBean() {
	}

	// GETTER/SETTER

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(final String identity) {
		this.identity = identity;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public List<Map<String, String>> getActions() {
		return actions;
	}

	public void setActions(final List<Map<String, String>> actions) {
		this.actions = actions;
	}

	public List<Map<String, Object>> getAttributevalues() {
		return attributevalues;
	}

	public void setAttributevalues(final List<Map<String, Object>> attributevalues) {
		this.attributevalues = attributevalues;
	}

	@Override
	public String toString() {
		return "SolFormContentBean [key=" + key + ", type=" + type + ", identity=" + identity + ", title=" + title + ", actions=" + actions
				+ ", attributevalues=" + attributevalues + "]";
	}

}
