/*
 * Declares the storage contract for three kinds of configuration records: field mappings, default
 * field values and key/value properties. Each record is scoped by a context string, so several
 * independent configurations can sit side by side. The @Transactional marker on the type makes
 * every call run inside an Active Objects transaction. Callers look records up, add, edit and
 * delete them by context plus a numeric id or a key.
 */
package de.galmelin.jira.plugins.otrs.ao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.ao.entities.Property;
import de.galmelin.jira.plugins.otrs.util.FieldType;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Transactional
public interface EntityManager {
	// methods to access FieldMapping
	List<FieldMapping> getAllMappings(String context);

	List<FieldMapping> getMappingsForOtrsFieldType(String context,
			FieldType otrsFieldType);

	FieldMapping getMapping(String context, int id);

	/**
	 * Returns the new record's id, or -1 when either field name is null in the shown
	 * implementation.
	 */
	int addMapping(String context, FieldType jiraFieldType, String jiraFieldName,
			FieldType otrsFieldType, String otrsFieldName);

	void editMapping(String context, int id, FieldType jiraFieldType,
			String jiraFieldName, FieldType otrsFieldType, String otrsFieldName);

	void deleteMapping(String context, int id);

	// methods to access DefaultFieldValue
	List<DefaultFieldValue> getAllDefaultFieldValues(String context);

	List<DefaultFieldValue> getDefaultFieldValuesForFieldType(String context,
			FieldType fieldType);

	DefaultFieldValue getDefaultFieldValue(String context, int id);

	int addDefaultFieldValue(String context, FieldType fieldType, String fieldName,
			String defaultValue);

	void editDefaultFieldValue(String context, int id, FieldType fieldType,
			String fieldName, String defaultValue);

	void deleteDefaultFieldValue(String context, int id);

	// methods to access Property Items
	List<Property> getAllProperties(String context);

	Map<String, String> getAllPropertiesAsMap(String context);

	Property getPropertyByKey(String context, String key);

	String getPropertyValueByKey(String context, String key);

	/**
	 * A blank value deletes the stored property instead of saving it.
	 */
	void createOrUpdateProperty(String context, String key, String value);

	void createOrUpdateProperties(String context, Map<String, String> mapping);

	void deleteProperty(Property item);

	void deleteAllProperties(String context);

    /**
     * Collects the distinct contexts that have at least one property, sorted.
     */
    Set<String> getAllContexts();
}
