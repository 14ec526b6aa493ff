/*
 * Reads and writes SolUnifiedId rows through ActiveObjects and is exported as the SolUnifiedIdDao
 * service. The single-row lookups return the first match or null. getAll returns every row sorted
 * by local name, and deleteAll deletes them one at a time through getAll and delete.
 * createOrUpdate either creates a fresh row or loads one by id, then overwrites all five fields
 * and saves.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolUnifiedId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService( SolUnifiedIdDao.class )
@JiraComponent
public class SolUnifiedIdDaoImpl implements SolUnifiedIdDao {

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public SolUnifiedIdDaoImpl( ActiveObjects ao ) {
        this.ao = ao;
    }

    @Override
    public SolUnifiedId findById(int id) {
        return ao.get(SolUnifiedId.class, id);
    }

    @Override
    public SolUnifiedId findByLocalId(String localId) {
        // Only the first match is returned; with no order, which row comes first when several
        // match is up to the database.
        Query query = Query.select().where("LOCAL_ID = ?", localId);
        SolUnifiedId[] solUnifiedIds =  ao.find(SolUnifiedId.class, query);
        if (solUnifiedIds != null && solUnifiedIds.length > 0) {
            return solUnifiedIds[0];
        }else {
            return null;
        }
    }

    @Override
    public SolUnifiedId findByParentId(String parentId) {
        // Same rule as findByLocalId: the first unordered match, or null.
        Query query = Query.select().where("PARENT_ID = ?", parentId);
        SolUnifiedId[] solUnifiedIds =  ao.find(SolUnifiedId.class, query);
        if (solUnifiedIds != null && solUnifiedIds.length > 0) {
            return solUnifiedIds[0];
        }else {
            return null;
        }
    }

    @Override
    public List<SolUnifiedId> getAll() {
        // Unlike the transaction log listing there is no limit, so every row is loaded.
        SolUnifiedId[] solUnifiedIds = ao.find(SolUnifiedId.class, Query.select().order("LOCAL_NAME ASC"));
        if (solUnifiedIds !=null && solUnifiedIds.length > 0) {
            return Arrays.asList(solUnifiedIds);
        }
        return Collections.emptyList();
    }

    @Override
    public void deleteById(int id) {
        SolUnifiedId solUnifiedId = findById(id);
        if (solUnifiedId != null) {
            delete(solUnifiedId);
        }
    }

    @Override
    public void delete(SolUnifiedId solUnifiedId) {
        ao.delete(solUnifiedId);
    }

    @Override
    public void deleteAll() {
        // Issues one delete per row, so the cost grows with the row count. The list is fetched in
        // full before the first delete.
        for (SolUnifiedId solUnifiedId : getAll()) {
            delete(solUnifiedId);
        }
    }

    @Override
    public SolUnifiedId createOrUpdate(Integer id, Integer parentId, String unifiedId, String localId, String localName, String localType) {
        SolUnifiedId solUnifiedId;
        if (id != null) {
            solUnifiedId = findById(id);
        }else {
            // The new row exists from this call on, even if every argument that follows is null.
            solUnifiedId = ao.create(SolUnifiedId.class);
        }

        // Every field is written, so a null argument clears the stored value. An id that does not
        // resolve leaves null, which is returned.
        if (solUnifiedId != null) {
            solUnifiedId.setParentId(parentId);
            solUnifiedId.setUnifiedId(unifiedId);
            solUnifiedId.setLocalId(localId);
            solUnifiedId.setLocalName(localName);
            solUnifiedId.setLocalType(localType);
            solUnifiedId.save();
        }

        return solUnifiedId;
    }

}
