/** Stand-in for Jira's AbstractService (base of Jira services): properties from init, the service's XML configuration from the classpath (API type, only the members the plug-ins call). */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.opensymphony.module.propertyset.PropertySet;
import standin.XmlObjectConfiguration;

import java.util.Map;

public abstract class AbstractService {
    private PropertySet properties;

    public void init(PropertySet props) throws ObjectConfigurationException {
        this.properties = props;
    }

    /** The property's value, null when not set. */
    public String getProperty(String propertyKey) throws ObjectConfigurationException {
        if (properties == null || !properties.exists(propertyKey)) {
            return null;
        }
        return properties.getString(propertyKey);
    }

    public abstract void run();

    public abstract ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException;

    protected ObjectConfiguration getObjectConfiguration(String key, String xmlResource, Map<String, ?> params)
            throws ObjectConfigurationException {
        return XmlObjectConfiguration.load(xmlResource, getClass().getClassLoader());
    }
}
