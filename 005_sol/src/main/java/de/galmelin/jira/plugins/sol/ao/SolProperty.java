package de.galmelin.jira.plugins.sol.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * SOL properties.
 */
@Preload
public interface SolProperty extends Entity {
    /**
     * Get property key.
     *
     * @return Property key.
     */
    String getPropertyKey();

    /**
     * Set property key.
     *
     * @param propertyKey Property key to set.
     */
    void setPropertyKey(String propertyKey);

    /**
     * Get property value.
     *
     * @return Property value.
     */
    String getPropertyValue();

    /**
     * Set property value.
     *
     * @param propertyValue Property value to set.
     */
    void setPropertyValue(String propertyValue);

}
