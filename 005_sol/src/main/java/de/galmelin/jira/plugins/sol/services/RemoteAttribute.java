package de.galmelin.jira.plugins.sol.services;

import org.json.JSONObject;

/**
 * One attribute of a remote object, as an element of "attributevalues" holds it: the attribute
 * name, its title and type, the value with its description, and for a cascading value the child
 * with its description. Every part is kept as text.
 */
public class RemoteAttribute {

	private final String attribute;
	private final String title;
	private final String type;
	private final String value;
	private final String valuedescription;
	private final String child;
	private final String childdescription;

	/**
	 * The seven String arguments are positional, so swapping two still compiles.
	 */
	public RemoteAttribute(String attribute, String title, String type, String value, String valuedescription, String child,
			String childdescription) {
		this.attribute = attribute;
		this.title = title;
		this.type = type;
		this.value = value;
		this.valuedescription = valuedescription;
		this.child = child;
		this.childdescription = childdescription;
	}

	/**
	 * Reads one element of "attributevalues". A missing or null part becomes "", and a value that
	 * is not text (a number, an array) becomes its JSON text.
	 */
	public RemoteAttribute(JSONObject json) {
		this(json.optString("attribute"), json.optString("title"), json.optString("type"), json.optString("value"),
				json.optString("valuedescription"), json.optString("child"), json.optString("childdescription"));
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "RemoteAttribute [attribute=" + attribute + ", title=" + title + ", type=" + type + ", value=" + value
				+ ", valuedescription=" + valuedescription + ", child=" + child + ", childdescription=" + childdescription + "]";
	}

}
