package de.galmelin.jira.plugins.otrs.ao.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * A setting of one context, stored as key and string value. Columns: CONTEXT, PROPERTY_KEY,
 * PROPERTY_VALUE.
 */
@Preload
public interface Property extends Entity {

	String getContext();

	void setContext(String context);

	String getPropertyKey();

	void setPropertyKey(String propertyKey);

	/**
	 * Lists are stored comma-joined, so a value may exceed the default column length.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getPropertyValue();

	@StringLength(StringLength.UNLIMITED)
	void setPropertyValue(String propertyValue);
}
