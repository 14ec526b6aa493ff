package de.galmelin.jira.plugins.otrs.ao.entities;

import de.galmelin.jira.plugins.otrs.util.FieldType;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * Default value of an OTRS ticket or article field, stored per context. Columns: CONTEXT,
 * FIELD_TYPE, FIELD_NAME, DEFAULT_VALUE.
 */
@Preload
public interface DefaultFieldValue extends Entity {

	String getContext();

	void setContext(String context);

	/**
	 * OTRS_TICKET or OTRS_ARTICLE.
	 */
	FieldType getFieldType();

	void setFieldType(FieldType fieldType);

	String getFieldName();

	void setFieldName(String fieldName);

	String getDefaultValue();

	void setDefaultValue(String defaultValue);
}
