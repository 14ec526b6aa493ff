/*
 * Implements the configuration store on Active Objects by turning each context-scoped request into
 * a Query with a parameterized WHERE clause. That query then runs against the FieldMapping,
 * DefaultFieldValue or Property table. Mapping and default-value reads all pass through
 * getMappings or getDefaultFieldValues. These first route the query through forNullContext, so a
 * null context becomes a CONTEXT IS NULL test, and they turn any lookup failure into a null
 * result. Edits and single-record reads reuse the context-and-id lookup, so an id that exists only
 * in another context is treated as absent. Property operations bind the context directly and treat
 * a blank value as a request to delete.
 */
package de.galmelin.jira.plugins.otrs.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Preconditions;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.ao.entities.Property;
import de.galmelin.jira.plugins.otrs.util.FieldType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Transactional
public class EntityManagerImpl implements EntityManager {
	/**
	 * Both clauses start with the context test, which forNullContext relies on when it rewrites a
	 * null first parameter.
	 */
	private static final String SQL_WHERE_CONTEXT = "CONTEXT = ?";
	private static final String SQL_WHERE_CONTEXT_AND_ID = "CONTEXT = ? AND ID = ?";

	private final static Logger LOG = Logger
			.getLogger(EntityManagerImpl.class);

	private final ActiveObjects ao;

	public EntityManagerImpl(ActiveObjects ao) {
		// Fails fast with a NullPointerException when no ActiveObjects service is supplied, so
		// every later call can use ao without a check.
		this.ao = Preconditions.checkNotNull(ao);
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getAllMappings(java.lang.String)
	 */
	@Override
	public List<FieldMapping> getAllMappings(String context) {
		// build query
		Query query = Query.select().where(SQL_WHERE_CONTEXT, context);
		return getMappings(query);
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getMappingsForOtrsFieldType(java.lang.String, de.galmelin.jira.plugins.otrs.util.FieldType)
	 */
	@Override
	public List<FieldMapping> getMappingsForOtrsFieldType(String context,
			FieldType otrsFieldType) {
		// build query
		Query query = Query.select().where(
				SQL_WHERE_CONTEXT + " AND OTRS_FIELD_TYPE = ?", context, otrsFieldType);
		return getMappings(query);
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getMapping(java.lang.String, int)
	 */
	@Override
	public FieldMapping getMapping(String context, int id) {
		FieldMapping mapping = null;

		// build query
		Query query = Query.select().where(SQL_WHERE_CONTEXT_AND_ID, context,
				id);
		List<FieldMapping> mappings = getMappings(query);

		// extract mapping
		if ((mappings != null) && !mappings.isEmpty()) {
			if (mappings.size() == 1) {
				mapping = mappings.get(0);
			} else {
				LOG.warn("Found more than one mapping with id: " + id);
			}
		} else {
			LOG.debug("Could not find mapping with id: " + id);
		}

		return mapping;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#addMapping(java.lang.String, de.galmelin.jira.plugins.otrs.util.FieldType, java.lang.String, de.galmelin.jira.plugins.otrs.util.FieldType, java.lang.String)
	 */
	@Override
	public int addMapping(String context, FieldType jiraFieldType,
			String jiraFieldName, FieldType otrsFieldType, String otrsFieldName) {
		// Stays -1 when a field name is null, which is the caller's only sign that nothing was
		// stored; the field types are not checked and may be null.
		int newMappingId = -1;
		if ((jiraFieldName != null) && (otrsFieldName != null)) {
			FieldMapping mapping = ao.create(FieldMapping.class);
			mapping.setContext(context);
			mapping.setJiraFieldType(jiraFieldType);
			mapping.setJiraFieldName(jiraFieldName);
			mapping.setOtrsFieldType(otrsFieldType);
			mapping.setOtrsFieldName(otrsFieldName);
			mapping.save();

			// save mapping id
			newMappingId = mapping.getID();
		} else {
			LOG.debug("Missing some parameters.");
		}
		return newMappingId;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#editMapping(java.lang.String, int, de.galmelin.jira.plugins.otrs.util.FieldType, java.lang.String, de.galmelin.jira.plugins.otrs.util.FieldType, java.lang.String)
	 */
	@Override
	public void editMapping(String context, int id, FieldType jiraFieldType,
			String jiraFieldName, FieldType otrsFieldType, String otrsFieldName) {
		// Looking up through getMapping restricts the edit to the given context: an id from
		// another context, or an ambiguous match, leaves the table unchanged without any error.
		FieldMapping mapping = getMapping(context, id);
		if (mapping != null) {
			// Unlike addMapping, null names are written as given.
			mapping.setJiraFieldType(jiraFieldType);
			mapping.setJiraFieldName(jiraFieldName);
			mapping.setOtrsFieldType(otrsFieldType);
			mapping.setOtrsFieldName(otrsFieldName);
			mapping.save();
		}
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#deleteMapping(java.lang.String, int)
	 */
	@Override
	public void deleteMapping(String context, int id) {
		// build query
		Query query = Query.select().where(SQL_WHERE_CONTEXT_AND_ID, context,
				id);
		// Deletes every row matching context and id; a null list from a failed lookup means
		// nothing is deleted and nothing is reported.
		List<FieldMapping> mappings = getMappings(query);
		if (mappings != null) {
			for (FieldMapping mapping : mappings) {
				ao.delete(mapping);
			}
		}
	}

	/**
	 * Helper method to get all mappings for an arbitrary query.
	 *
	 * @param query
	 *            arbitrary SQL query to get mappings
	 * @return Returns a list of any mappings for the given query. In case of an
	 *         exception null is returned.
	 */
	private List<FieldMapping> getMappings(@Nonnull Query query) {
		List<FieldMapping> allMappings = null;
		try {
			// forNullContext rewrites the query before find runs; for example context null with
			// CONTEXT = ? AND ID = ? and params [null, 5] becomes CONTEXT IS NULL AND ID = ? with
			// params [5].
			allMappings = Arrays.asList(ao.find(FieldMapping.class, forNullContext(query)));
		} catch (Exception e) {
			// Any exception, including one from the rewrite, is only logged at debug level and
			// turns into a null result rather than an empty list.
			LOG.debug(
					"Could not load mappings for query: " + query.toString(), e);
		}
		return allMappings;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getAllDefaultFieldValues(java.lang.String)
	 */
	@Override
	public List<DefaultFieldValue> getAllDefaultFieldValues(String context) {
		// build query
		Query query = Query.select().where(SQL_WHERE_CONTEXT, context);
		return getDefaultFieldValues(query);
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getDefaultFieldValuesForFieldType(java.lang.String, de.galmelin.jira.plugins.otrs.util.FieldType)
	 */
	@Override
	public List<DefaultFieldValue> getDefaultFieldValuesForFieldType(
			String context, FieldType fieldType) {
		// build query
		Query query = Query.select().where(
				"CONTEXT = ? AND FIELD_TYPE = ?", context, fieldType);
		return getDefaultFieldValues(query);
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getDefaultFieldValue(java.lang.String, int)
	 */
	@Override
	public DefaultFieldValue getDefaultFieldValue(String context, int id) {
		DefaultFieldValue defaultValue = null;

		// build query
		Query query = Query.select().where(SQL_WHERE_CONTEXT_AND_ID, context,
				id);
		List<DefaultFieldValue> defaultValues = getDefaultFieldValues(query);

		// extract DefaultFieldValue
		if ((defaultValues != null) && !defaultValues.isEmpty()) {
			if (defaultValues.size() == 1) {
				defaultValue = defaultValues.get(0);
			} else {
				LOG.warn("Found more than one DefaultFieldValue with id: " + id);
			}
		} else {
			LOG.debug("Could not find DefaultFieldValue with id: " + id);
		}

		return defaultValue;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#addDefaultFieldValue(java.lang.String, de.galmelin.jira.plugins.otrs.util.FieldType, java.lang.String, java.lang.String)
	 */
	@Override
	public int addDefaultFieldValue(String context, FieldType fieldType,
			String fieldName, String defaultValue) {

		// Requires a field name and a default value; an empty string still counts as present and
		// is stored.
		int newDefaultFieldValueId = -1;
		if ((fieldName != null) && (defaultValue != null)) {
			DefaultFieldValue defaultFieldValue = ao
					.create(DefaultFieldValue.class);
			defaultFieldValue.setContext(context);
			defaultFieldValue.setFieldType(fieldType);
			defaultFieldValue.setFieldName(fieldName);
			defaultFieldValue.setDefaultValue(defaultValue);
			defaultFieldValue.save();

			// get id
			newDefaultFieldValueId = defaultFieldValue.getID();
		} else {
			LOG.debug("Missing some parameters.");
		}
		return newDefaultFieldValueId;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#editDefaultFieldValue(java.lang.String, int, de.galmelin.jira.plugins.otrs.util.FieldType, java.lang.String, java.lang.String)
	 */
	@Override
	public void editDefaultFieldValue(String context, int id,
			FieldType fieldType, String fieldName, String defaultValue) {
		// Same context check as editMapping; a missing or duplicated id is skipped silently.
		DefaultFieldValue defaultFieldValue = getDefaultFieldValue(context, id);
		if (defaultFieldValue != null) {
			defaultFieldValue.setFieldType(fieldType);
			defaultFieldValue.setFieldName(fieldName);
			defaultFieldValue.setDefaultValue(defaultValue);
			defaultFieldValue.save();
		}
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#deleteDefaultFieldValue(java.lang.String, int)
	 */
	@Override
	public void deleteDefaultFieldValue(String context, int id) {
		// build query
		Query query = Query.select().where(SQL_WHERE_CONTEXT_AND_ID, context,
				id);
		// A null list from a failed lookup leaves the table untouched.
		List<DefaultFieldValue> defaultValues = getDefaultFieldValues(query);

		if (defaultValues != null) {
			for (DefaultFieldValue defaultValue : defaultValues) {
				ao.delete(defaultValue);
			}
		}
	}

	/**
	 * The single configuration of an earlier version (OldConfigurationManager) has a null context,
	 * which "CONTEXT = ?" never matches: it is asked for with "CONTEXT IS NULL".
	 */
	private static Query forNullContext(@Nonnull Query query) {
		// Query.where replaces the clause and parameters of the same Query object, which is then
		// returned; a query whose first parameter is not null, or whose clause does not start with
		// the context test, passes through unchanged.
		Object[] params = query.getWhereParams();
		if (params.length > 0 && params[0] == null && query.getWhereClause().startsWith(SQL_WHERE_CONTEXT)) {
			// replaceFirst only touches the leading placeholder, and dropping params[0] keeps the
			// remaining parameters aligned with the remaining placeholders.
			query.where(query.getWhereClause().replaceFirst("CONTEXT = \\?", "CONTEXT IS NULL"), ArrayUtils.remove(params, 0));
		}
		return query;
	}

	// helper method
	private List<DefaultFieldValue> getDefaultFieldValues(@Nonnull Query query) {
		List<DefaultFieldValue> allDefaultValues = null;
		try {
			// Same null-context rewrite and same null-on-exception behaviour as getMappings.
			allDefaultValues = Arrays.asList(ao.find(DefaultFieldValue.class,
					forNullContext(query)));
		} catch (Exception e) {
			LOG.debug(
					"Could not load DefaultFieldValues for query: "
							+ query.toString(), e);
		}
		return allDefaultValues;
	}

	// ************************* PROPERTIES ********************************//
	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getAllProperties(java.lang.String)
	 */
	@Override
	public List<Property> getAllProperties(String context) {
		// A null or blank context yields an immutable empty list without querying, so this method
		// never returns rows with a null context.
		if (StringUtils.isNotBlank(context)) {
			Query query = Query.select().where(SQL_WHERE_CONTEXT, context);
			Property[] result = ao.find(Property.class, query);
			if (result != null) {
				return Arrays.asList(result);
			}
		}
		return Collections.emptyList();
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getAllPropertiesAsMap(java.lang.String)
	 */
	@Override
	public Map<String, String> getAllPropertiesAsMap(String context) {
		// If two rows share a key, the later one in find order overwrites the earlier; a blank
		// context gives an empty map.
		Map<String, String> propertyMap = new HashMap<String, String>();
		for (Property property : getAllProperties(context)) {
			propertyMap.put(property.getPropertyKey(),
					property.getPropertyValue());
		}
		return propertyMap;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getPropertyByKey(java.lang.String, java.lang.String)
	 */
	@Override
	public Property getPropertyByKey(String context, String key) {
		// Only the key is checked here; the context is bound as given, without the forNullContext
		// rewrite. If several rows match, the first one returned by find wins.
		if (StringUtils.isNotBlank(key)) {
			Query query = Query.select().where(
					"CONTEXT = ? AND PROPERTY_KEY = ?", context, key);
			Property[] result = ao.find(Property.class, query);
			if (ArrayUtils.isNotEmpty(result)) {
				return result[0];
			}
			LOG.debug("[getPropertyByKey]: Property not found: " + key);

		}
		return null;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getPropertyValueByKey(java.lang.String, java.lang.String)
	 */
	@Override
	public String getPropertyValueByKey(String context, String key) {
		String value = null;
		Property property = getPropertyByKey(context, key);
		if (property != null) {
			value = property.getPropertyValue();
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#createOrUpdateProperty(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void createOrUpdateProperty(String context, String key, String value) {
		// Three outcomes: a missing row with a non-blank value creates one with all three columns
		// set, an existing row with a blank value is deleted, and otherwise the row's key and
		// value are written and saved.
		Property property = getPropertyByKey(context, key);
		// A missing row with a blank value falls through both branches, so this method never
		// creates an empty property.
		if ((property == null) && StringUtils.isNotBlank(value)) {
			DBParam contextArg = new DBParam("CONTEXT", context);
			DBParam keyArg = new DBParam("PROPERTY_KEY", key);
			DBParam valueArg = new DBParam("PROPERTY_VALUE", value);
			property = ao.create(Property.class, contextArg, keyArg, valueArg);
		}
		if (property != null) {
			if (StringUtils.isBlank(value)) {
				deleteProperty(property);
			} else {
				LOG.debug("[createOrUpdateProperty]: " + key + ":" + value);
				// For a freshly created row this rewrites the same key and value; save() is what
				// flushes the setters to the database.
				property.setPropertyKey(key);
				property.setPropertyValue(value);
				property.save();
			}
		}
	}

    /* (non-Javadoc)
     * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#createOrUpdateProperties(java.lang.String, java.util.Map)
     */
    @Override
    public void createOrUpdateProperties(String context, Map<String, String> mapping) {
        // Each entry goes through createOrUpdateProperty in the map's iteration order, so a blank
        // value deletes that key; a null map does nothing.
        if (mapping != null) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                createOrUpdateProperty(context, entry.getKey(), entry.getValue());
            }
        }
    }

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#deleteProperty(de.galmelin.jira.plugins.otrs.ao.entities.Property)
	 */
	@Override
	public void deleteProperty(Property item) {
		if (item != null) {
            LOG.debug("[deleteProperty]: context: " + item.getContext() + " key: " + item.getPropertyKey());
			ao.delete(item);
		}
	}

	/* (non-Javadoc)
	 * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#deleteAllProperties(java.lang.String)
	 */
	@Override
	public void deleteAllProperties(String context) {
		// Deletes row by row through deleteProperty, so each deletion is logged; a blank context
		// deletes nothing.
		List<Property> properties = getAllProperties(context);
		for (Property property : properties) {
			deleteProperty(property);
		}
	}

    /* (non-Javadoc)
     * @see de.galmelin.jira.plugins.otrs.ao.EntityManager#getAllContexts()
     */
    @Override
    public Set<String> getAllContexts() {
        // Reads every property row across all contexts, with no WHERE clause.
        Property[] properties = ao.find(Property.class);
        // TreeSet drops duplicates and returns contexts in natural string order, e.g. rows with
        // contexts b, a, b give [a, b].
        Set<String> results = new TreeSet<String>();
        for (Property property : properties) {
            String context = property.getContext();
            results.add(context);
        }
        LOG.debug("[getAllContexts]: # of context: " + results.size());
        return results;
    }
}
