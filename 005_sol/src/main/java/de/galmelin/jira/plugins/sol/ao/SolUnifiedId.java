/*
 * Preloaded Active Objects entity that stores a unified id with a local id, name and type, plus an
 * Integer parent id that may be null.
 */
package de.galmelin.jira.plugins.sol.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * SOL unified id.
 */
@Preload
public interface SolUnifiedId extends Entity {
    String getUnifiedId();
    void setUnifiedId(String unifiedId);

    Integer getParentId();
    void setParentId(Integer parentId);

    String getLocalId();
    void setLocalId(String localId);

    String getLocalName();
    void setLocalName(String localName);

    String getLocalType();
    void setLocalType(String localType);
}
