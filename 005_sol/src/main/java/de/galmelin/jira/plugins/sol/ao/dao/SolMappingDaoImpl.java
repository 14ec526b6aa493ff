/*
 * Reads and writes four linked ActiveObjects entity kinds: mappings, their entries, the value
 * mappings under each entry, and event mappings tied to a mapping. Every operation goes through
 * the injected ActiveObjects instance. Create-or-edit methods load a row by id when one is given;
 * otherwise they create a row under a parent that must already exist. Either way they then
 * overwrite the fields and save. List readers turn the arrays from ao.find into lists, mostly
 * returning an empty list when nothing matches, and some sort in memory with the project's
 * comparators. deleteAll removes the kinds from children up to mappings.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.comparators.SolEventMappingComparator;
import de.galmelin.jira.plugins.sol.comparators.SolMappingEntryComparator;
import de.galmelin.jira.plugins.sol.comparators.SolValueMappingComparator;
import de.galmelin.jira.plugins.sol.enums.SolApplicationType;
import de.galmelin.jira.plugins.sol.enums.SolMappingType;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DAO Service to perform all DB-Methods for Mapping-Entities  
 */
@ExportAsService({SolMappingDao.class})
@JiraComponent
public class SolMappingDaoImpl implements SolMappingDao 
{
	// Logger for the debug messages written while rows are created or edited.
	private static final Logger LOG = LoggerFactory.getLogger(SolMappingDaoImpl.class);
	
	// ActiveObjects entity manager imported from the host; every read, create, save and delete in
	// the class goes through it.
	@ComponentImport
	private final ActiveObjects ao;

	@Autowired
	public SolMappingDaoImpl(ActiveObjects ao) 
	{
        this.ao = ao;
    }

	@Override
	public SolMapping findSolMappingById(Integer id) 
	{
		return ao.get(SolMapping.class, id); 
	}

	@Override
	public SolMapping findSolMappingByName(String name) 
	{
		// Names are matched exactly; if several rows share the name, the first row the database
		// returns is taken, and there is no ORDER BY to fix which one that is.
		Query query = Query.select().where("NAME = ?", name);
		SolMapping[] solMappings = ao.find(SolMapping.class, query);
		
		if(solMappings != null && solMappings.length > 0) 
		{
			return solMappings[0];
		}
		
		return null;
	}

	@Override
	public List<SolMapping> getAllSolMappings() 
	{
		// Sorted by name ascending in the database; the returned list is fixed-size and backed by
		// the array from ao.find.
		SolMapping[] solMappings = ao.find(SolMapping.class, Query.select().order("NAME ASC"));
		
		if(solMappings != null && solMappings.length > 0) 
		{
			return Arrays.asList(solMappings);
		}
		
		return Collections.emptyList();
	}

	@Override
	public void deleteSolMapping(SolMapping solMapping)
	{
		// Removes only this row; entries created under it are not removed here, which is why
		// deleteAll clears them first.
		ao.delete(solMapping);
	}
	

	@Override
	public void deleteSolMappingById(Integer id) 
	{
		// An unknown id is a no-op rather than an error.
		SolMapping solMapping = findSolMappingById(id);
		if(solMapping != null) {
			deleteSolMapping(solMapping);
		}
	}

	
	@Override
	public SolMapping createOrEditMapping(Integer id, String name, String description, SolOperationPattern operationType) 
	{
		SolMapping solMapping;
		
		// With an id, an existing row is edited and a new one is never created; with null, a fresh
		// row is created before the fields are set.
		if(id != null) 
		{
			solMapping = findSolMappingById(id);
		} else 
		{
			solMapping = ao.create(SolMapping.class);
		}
		
		// Null when the id does not resolve; that null is returned to the caller.
		if(solMapping != null) 
		{
			// Every field is overwritten with the argument as given, so a caller editing a row
			// must pass the current values of the fields it wants to keep.
			solMapping.setName(name);
			solMapping.setDescription(description);
			solMapping.setOperationType(operationType);
			solMapping.save();
		}
		
		return solMapping;
	}

	@Override
	public SolMappingEntry findSolMappingEntryById(Integer id) 
	{
		return ao.get(SolMappingEntry.class, id);
	}

	
	@Override
	public List<SolMapping> findSolMappingsForProjectKey() 
	{
		// Filters on a LOCAL_ID column with the fixed value projectKey, and returns null rather
		// than an empty list when nothing matches, so callers must check for null.
		Query query = Query.select().where("LOCAL_ID = ?", "projectKey");
		SolMapping[] solMappings = ao.find(SolMapping.class, query);
		
		if(solMappings != null && solMappings.length > 0) 
		{
			return Arrays.asList(solMappings);
		}
		
		return null;
	}

	
	@Override
	public List<SolMapping> findSolMappingsForIssueType() 
	{
		// Same as the projectKey lookup but with the fixed value issuetype, again returning null
		// on no match.
		Query query = Query.select().where("LOCAL_ID = ?", "issuetype");
		SolMapping[] solMappings = ao.find(SolMapping.class, query);
		
		if(solMappings != null && solMappings.length > 0) 
		{
			return Arrays.asList(solMappings);
		}
		
		return null;
	}
	

	@Override
	public List<SolMappingEntry> getAllSolMappingEntries() 
	{
		// Ordered by INTERFACE_ID across all mappings; deleteAll uses this list to reach every
		// entry.
		SolMappingEntry[] solMappingEntries = ao.find(SolMappingEntry.class, Query.select().order("INTERFACE_ID ASC"));
		
		if(solMappingEntries != null && solMappingEntries.length > 0) 
		{
			return Arrays.asList(solMappingEntries);
		}
		
		return Collections.emptyList();
	}
	
	
	@Override
	public SolMappingEntry createOrEditMappingEntry(Integer id, Integer solMappingId, String interfaceId, String localId,
			SolMappingType mappingType, String info, String converter) 
	{
		SolMappingEntry solMappingEntry = null;
		
		// When editing, solMappingId is ignored and the entry stays under its current mapping.
		// When creating, the parent mapping must exist, or nothing is created.
		if(id != null) 
		{
			solMappingEntry = findSolMappingEntryById(id);
			LOG.debug("[TWXC]found existing solMappingEntry with id: " +id); 
		} else 
		{
			SolMapping solMapping = findSolMappingById(solMappingId);
			LOG.debug("[TWXC]found related solMapping with id: " +solMappingId);
			
			if(solMapping != null) 
			{
				solMappingEntry = ao.create(SolMappingEntry.class);
				solMappingEntry.setSolMapping(solMapping);
				// The id can be logged here because ao.create has already inserted the row and
				// assigned its key.
				LOG.debug("[TWXC]created solMappingEntry with id: " +solMappingEntry.getID());
			}
		}
		
		// Null here means either an unknown entry id or an unknown parent mapping id; both reach
		// the caller as null with nothing saved.
		if(solMappingEntry != null) 
		{
			solMappingEntry.setInterfaceId(interfaceId);
			solMappingEntry.setLocalId(localId);
			solMappingEntry.setSolMappingType(mappingType);
			solMappingEntry.setInfo(info);
			solMappingEntry.setConverter(converter);
			solMappingEntry.save();
		}
		
		return solMappingEntry;
	}
	

	@Override
	public void deleteMappingEntry(Integer id) 
	{
		// Deletes the entry row only; its value mappings are not removed by this method.
		SolMappingEntry solMappingEntry = findSolMappingEntryById(id);
		if(solMappingEntry != null) 
		{
			ao.delete(solMappingEntry);
		}
	}

	
	@Override
	public List<SolMappingEntry> getAllSolMappingEntriesSorted(SolMapping solMapping) 
	{
		// Entries are read through the mapping's relation, not a query. Arrays.asList gives a
		// fixed-size list that Collections.sort can still reorder in place, and the order comes
		// from SolMappingEntryComparator, not the database.
		SolMappingEntry[] solMappingEntries = solMapping.getMappingEntry();
		if(solMappingEntries != null && solMappingEntries.length > 0) 
		{
			List<SolMappingEntry> solMappingEntryList = Arrays.asList(solMappingEntries);
			Collections.sort(solMappingEntryList, new SolMappingEntryComparator());
			
			return solMappingEntryList;
		}
		
		return Collections.emptyList();
	}

	
	@Override
	public List<SolMappingEntry> getSolMappingEntriesByMappingType(Integer solMappingId, SolMappingType mappingType)
	{
		// Both conditions must match; the rows come back in whatever order the database returns
		// them.
		Query query = Query.select().where("SOL_MAPPING_ID = ? AND SOL_MAPPING_TYPE = ?", solMappingId, mappingType);
		SolMappingEntry[] solMappingEntries = ao.find(SolMappingEntry.class, query);
		
		if(solMappingEntries != null && solMappingEntries.length > 0) 
		{
			return Arrays.asList(solMappingEntries);
		}
		
		return Collections.emptyList();
	}
	

	@Override
	public List<SolMappingEntry> getSolMappingEntriesByLocalId(Integer solMappingId, String localId)
	{
		Query query = Query.select().where("SOL_MAPPING_ID = ? AND LOCAL_ID = ?", solMappingId, localId);
		SolMappingEntry[] solMappingEntries = ao.find(SolMappingEntry.class, query);
		
		if(solMappingEntries != null && solMappingEntries.length > 0) 
		{
			return Arrays.asList(solMappingEntries);
		}
		
		return Collections.emptyList();
	}

	
	@Override
	public SolValueMapping findSolValueMappingById(Integer id) 
	{
		return ao.get(SolValueMapping.class, id); 
	}

	
	@Override
	public List<SolValueMapping> getAllSolValueMappings() 
	{
		// No query, so all value mappings of all entries come back in database order.
		SolValueMapping[] solValueMappings = ao.find(SolValueMapping.class);
		if(solValueMappings != null && solValueMappings.length > 0) 
		{
			return Arrays.asList(solValueMappings);
		}
		
		return Collections.emptyList();
	}

	
	@Override
	public SolValueMapping createOrEditValueMapping(Integer id, Integer solMappingEntryId, SolApplicationType application,
			String field, String sourceValue, String targetValue) 
	{
		SolValueMapping solValueMapping = null;
		
		if(id != null) 
		{
			solValueMapping = findSolValueMappingById(id);
			LOG.debug("[TWXC]found existing solValueMapping with id: " +id); 
		} else 
		{
			// Mirrors createOrEditMappingEntry: editing ignores solMappingEntryId, creating needs
			// an existing parent entry, and a miss on either yields null.
			SolMappingEntry solMappingEntry = findSolMappingEntryById(solMappingEntryId);
			LOG.debug("[TWXC]found related solMappingEntry with id: " +solMappingEntryId);
			
			if(solMappingEntry != null) 
			{
				solValueMapping = ao.create(SolValueMapping.class);
				solValueMapping.setSolMappingEntry(solMappingEntry);
				LOG.debug("[TWXC]created solValueMapping with id: " +solValueMapping.getID());
			}
		}
		
		if(solValueMapping != null) 
		{
			solValueMapping.setApplication(application);
			solValueMapping.setField(field);
			solValueMapping.setSourceValue(sourceValue);
			solValueMapping.setTargetValue(targetValue);
			solValueMapping.save();
		}
		
		return solValueMapping;
	}

	
	@Override
	public void deleteValueMapping(Integer id) 
	{
		SolValueMapping solValueMapping = findSolValueMappingById(id);
		
		if(solValueMapping != null) 
		{
			ao.delete(solValueMapping);
		}
	}

	
	@Override
	public List<SolValueMapping> getAllSolValueMappingsSorted(SolMappingEntry solMappingEntry) 
	{
		// Read through the entry's relation and sorted in memory by SolValueMappingComparator.
		SolValueMapping[] solValueMappings = solMappingEntry.getValueMapping();
		
		if(solValueMappings != null && solValueMappings.length > 0) 
		{
			List<SolValueMapping> solValueMappingList = Arrays.asList(solValueMappings);
			Collections.sort(solValueMappingList, new SolValueMappingComparator());
			
			return solValueMappingList;
		}
		
		return Collections.emptyList();
	}
	

	@Override
	public SolEventMapping findSolEventMappingById(Integer id) 
	{
		return ao.get(SolEventMapping.class, id); 
	}


	@Override
	public List<SolEventMapping> getAllSolEventMappings() 
	{
		// List.sort reorders the fixed-size list from Arrays.asList in place without changing its
		// size.
		SolEventMapping[] solEventMappings = ao.find(SolEventMapping.class);
		
		if(solEventMappings != null && solEventMappings.length > 0) 
		{
			List<SolEventMapping> result = Arrays.asList(solEventMappings);
			result.sort(new SolEventMappingComparator());
			
			return result;
		}
		
		return Collections.emptyList();
	}

	
	@Override
	public List<SolEventMapping> getAllSolEventMappingsByParams(String accountId, String event) 
	{
		// Matches accountId and event exactly and sorts the result the same way as
		// getAllSolEventMappings.
		Query query = Query.select().where("ACCOUNT_ID = ? AND EVENT = ?", accountId, event);
		SolEventMapping[] solEventMappings = ao.find(SolEventMapping.class, query);
		
		if(solEventMappings != null && solEventMappings.length > 0) 
		{
			List<SolEventMapping> result = Arrays.asList(solEventMappings);
			result.sort(new SolEventMappingComparator());
			
			return result;
		}
		
		return Collections.emptyList();
	}

	
	@Override
	public List<SolEventMapping> getAllSolEventMappingsByParams(String accountId, String event,
			SolOperationPattern operationPattern, Integer mappingId) 
	{
		// Adds the operation pattern and mapping id to the two-key filter; unlike the two-argument
		// overload, the result is not sorted.
		Query query = Query.select().where("ACCOUNT_ID = ? AND EVENT = ?  AND OPERATION_PATTERN = ? AND SOL_MAPPING_ID = ?", accountId, event, operationPattern, mappingId);
		SolEventMapping[] solEventMappings = ao.find(SolEventMapping.class, query);
		
		if(solEventMappings != null && solEventMappings.length > 0) 
		{
			return Arrays.asList(solEventMappings);
		}
		
		return Collections.emptyList();
	}
	

	@Override
	public void deleteSolEventMapping(SolEventMapping solEventMapping) 
	{
		ao.delete(solEventMapping);
	}
	

	@Override
	public void deleteSolEventMappingById(Integer id) 
	{
		SolEventMapping solEventMapping = findSolEventMappingById(id);
		if(solEventMapping != null) 
		{
			ao.delete(solEventMapping);
		}
	}
	

	@Override
	public SolEventMapping createOrEditSolEventMapping(Integer id, String accountId, String eventname, 
			SolOperationPattern operation, String modus, SolMapping solMapping)
	{
		SolEventMapping solEventMapping = null;
		
		// Editing ignores the solMapping argument; creating requires a non-null solMapping,
		// otherwise null is returned and nothing is saved.
		if(id != null) 
		{
			solEventMapping = findSolEventMappingById(id);
			LOG.debug("[TWXC]found existing SolEventMapping with id: " +id);
		} else 
		{
			if(solMapping != null) 
			{
				solEventMapping = ao.create(SolEventMapping.class);
				solEventMapping.setSolMapping(solMapping);
				LOG.debug("[TWXC]created SolEventMapping with id: " +solEventMapping.getID());
			}
		}
		
		if(solEventMapping != null) 
		{
			solEventMapping.setAccountId(accountId);
			solEventMapping.setEvent(eventname);
			solEventMapping.setOperationPattern(operation);
			
			// A null, empty or whitespace-only modus falls back to async. For example, modus " "
			// stores async, while modus "sync" is stored as given.
			if(StringUtils.isBlank(modus)) 
			{
				solEventMapping.setModus("async");
			} else 
			{
				solEventMapping.setModus(modus);
			}
			solEventMapping.save();
		}
		
		return solEventMapping;
	}
	
	
	@Override
	public void deleteAll() 
	{
		// Deletes children before parents (value mappings, then entries, then event mappings, then
		// mappings), so no row is removed while rows this class created under it remain. Each list
		// is read once before its loop, so deletions inside the loop do not disturb the iteration.
		for(SolValueMapping valueMapping : getAllSolValueMappings()) 
		{
			deleteValueMapping(valueMapping.getID());
		}
		for(SolMappingEntry mappingEntry : getAllSolMappingEntries()) 
		{
			deleteMappingEntry(mappingEntry.getID());
		}
		for(SolEventMapping eventMapping : getAllSolEventMappings()) 
		{
			deleteSolEventMapping(eventMapping);
		}
		for(SolMapping mapping : getAllSolMappings()) 
		{
			deleteSolMapping(mapping);
		}
	}

}
