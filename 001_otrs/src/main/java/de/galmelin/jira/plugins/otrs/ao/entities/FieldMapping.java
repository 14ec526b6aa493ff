package de.galmelin.jira.plugins.otrs.ao.entities;

import de.galmelin.jira.plugins.otrs.util.FieldType;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * Mapping of a JIRA field to an OTRS field, stored per context (the ID of the custom field with
 * the OTRS ticket ID). Columns: CONTEXT, JIRA_FIELD_TYPE, JIRA_FIELD_NAME, OTRS_FIELD_TYPE,
 * OTRS_FIELD_NAME.
 */
@Preload
public interface FieldMapping extends Entity {

	String getContext();

	void setContext(String context);

	/**
	 * JIRA_STANDARD or JIRA_CUSTOM.
	 */
	FieldType getJiraFieldType();

	void setJiraFieldType(FieldType jiraFieldType);

	/**
	 * The lower-cased standard field name (e.g. "summary") or the custom field ID.
	 */
	String getJiraFieldName();

	void setJiraFieldName(String jiraFieldName);

	/**
	 * One of the OTRS_ field types.
	 */
	FieldType getOtrsFieldType();

	void setOtrsFieldType(FieldType otrsFieldType);

	String getOtrsFieldName();

	void setOtrsFieldName(String otrsFieldName);
}
