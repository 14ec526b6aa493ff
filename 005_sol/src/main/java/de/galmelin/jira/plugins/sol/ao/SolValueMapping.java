/*
 * Preloaded Active Objects entity that pairs a source value with a target value for one
 * application type and field. Its link to a SolMappingEntry is the field that entry's
 * getValueMapping collects.
 */
package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolApplicationType;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * SOL value mapping table.
 */
@Preload
public interface SolValueMapping extends Entity {
    SolMappingEntry getSolMappingEntry();
    void setSolMappingEntry(SolMappingEntry solMappingEntry);
    SolApplicationType getApplication();
    void setApplication(SolApplicationType application);
    String getField();
    void setField(String field);
    String getSourceValue();
    void setSourceValue(String sourceValue);
    String getTargetValue();
    void setTargetValue(String targetValue);
}
