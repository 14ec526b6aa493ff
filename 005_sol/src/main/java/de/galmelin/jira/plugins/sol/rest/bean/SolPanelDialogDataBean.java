package de.galmelin.jira.plugins.sol.rest.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * The data the panel dialog sends for the remote system. It is passed on as it came, so the bean
 * keeps every JSON property it is given, in the order given, and writes them back unchanged.
 */
public class SolPanelDialogDataBean {

	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	// CONSTRUCTORS

	public SolPanelDialogDataBean() {
	}

	// GETTER/SETTER

	/**
	 * Jackson writes each entry as a property of its own, not as one nested object.
	 */
	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(final String name, final Object value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		return "SolPanelDialogDataBean [properties=" + properties + "]";
	}

}
