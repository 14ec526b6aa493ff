/*
 * Stores key/value settings as SolProperty rows through ActiveObjects and is registered as a Jira
 * component, exported as the SolPropertyDao service. Lookups go through getPropertyByKey, which
 * getPropertyValueByKey and createOrUpdateProperty both reuse, so a blank key never reaches the
 * database and yields null. createOrUpdateProperty treats a blank value as a delete, so it never
 * saves a blank value. The map-based methods loop over the single-row methods.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService(SolPropertyDao.class )
@JiraComponent
public class SolPropertyDaoImpl implements SolPropertyDao {

    private static final Logger LOG = Logger.getLogger(SolPropertyDaoImpl.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public SolPropertyDaoImpl( ActiveObjects ao ) {
        this.ao = ao;
    }

    @Override
    public List<SolProperty> getAllProperties() {
        // A find without a query loads every row. The null check means callers always get a list,
        // empty when nothing is stored.
        SolProperty[] result = ao.find(SolProperty.class);
        if (result != null) {
            return Arrays.asList(result);
        }
        return Collections.emptyList();
    }

    @Override
    public Map<String, String> getAllPropertiesAsMap() {
        // If two rows share a key, HashMap.put keeps the value of the one iterated last.
        Map<String, String> propertyMap = new HashMap<>();
        for(SolProperty solProperty : getAllProperties()) {
            propertyMap.put(solProperty.getPropertyKey(), solProperty.getPropertyValue());
        }
        return propertyMap;
    }

    @Override
    public SolProperty getPropertyByKey(String key) {
        // A null or blank key returns null without running a query.
        if (StringUtils.isNotBlank(key)) {
            Query query = Query.select().where("PROPERTY_KEY = ?", key);
            SolProperty[] result = ao.find(SolProperty.class, query);
            if (ArrayUtils.isNotEmpty(result)) {
                // When several rows share the key, only the first one returned by the database is
                // used.
                return result[0];
            }else {
                LOG.debug("[TWXC]SolProperty not found: " + key);
            }
        }
        return null;
    }

    @Override
    public String getPropertyValueByKey(String key) {
        String value = null;
        SolProperty solProperty = getPropertyByKey(key);
        if (solProperty != null) {
            value = solProperty.getPropertyValue();
        }
        return value;
    }

    @Override
    public void createOrUpdateProperty(String key, String value) {
        SolProperty solProperty = getPropertyByKey(key);
        // A new row is created only for a non-blank value, so a blank value for a missing key does
        // nothing at all.
        if (solProperty == null && StringUtils.isNotBlank(value)) {
            solProperty = ao.create(SolProperty.class);
        }
        if (solProperty != null) {
            if(StringUtils.isBlank(value)) {
                // A blank value removes an existing row, e.g. createOrUpdateProperty("a", "")
                // deletes key "a".
                deleteProperty(solProperty);
            }else {
                LOG.debug("[TWXC]setting property: " + key + ":" + value);
                // The key must be set because a row fresh from ao.create has none; on an existing
                // row it rewrites the same key.
                solProperty.setPropertyKey(key);
                solProperty.setPropertyValue(value);
                solProperty.save();
            }
        }
    }

    @Override
    public void createOrUpdateProperties(Map<String, String> mapping) {
        // A null map is ignored, and each entry is written on its own in the map's iteration
        // order.
        if (mapping != null) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                createOrUpdateProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void deleteProperty(SolProperty item) {
        // A null item is ignored.
        if (item != null) {
            LOG.debug("[TWXC]deleting property: " + item.getPropertyKey());
            ao.delete(item);
        }
    }

}
