/** Stand-in for ActiveObjects' DBParam (API type, only the members the plug-ins call). */
package net.java.ao;

/** One column value given to {@code ActiveObjects.create}: the column name as stored (e.g. "PROPERTY_KEY") and its value. */
public class DBParam {

	private final String field;
	private final Object value;

	public DBParam(String field, Object value) {
		this.field = field;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}
}
