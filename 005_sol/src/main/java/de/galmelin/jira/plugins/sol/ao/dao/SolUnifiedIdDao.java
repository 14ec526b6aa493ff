package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolUnifiedId;

import java.util.List;

/**
 * Every method of this interface runs inside an ActiveObjects transaction.
 */
@Transactional
public interface SolUnifiedIdDao {

    SolUnifiedId findById(int id);
    SolUnifiedId findByLocalId(String localId);
    SolUnifiedId findByParentId(String parentId);

    List<SolUnifiedId> getAll();

    void deleteById(int id);
    void delete(SolUnifiedId solUnifiedId);
    void deleteAll();

    /**
     * A null id inserts a new row; otherwise the row with that id is updated.
     */
    SolUnifiedId createOrUpdate(Integer id, Integer parentId, String unifiedId, String localId, String localName, String localType);

}
