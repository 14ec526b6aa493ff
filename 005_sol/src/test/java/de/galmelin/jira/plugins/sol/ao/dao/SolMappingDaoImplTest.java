/*
 * Checks that createOrEditMapping, given the id of a deleted operation scheme, returns null
 * instead of creating a new row. Each test gets its own in-memory H2 database with the four
 * mapping tables migrated.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ao.H2ActiveObjects;

/**
 * Operation schemes: editing one whose row is gone.
 */
public class SolMappingDaoImplTest {

	private H2ActiveObjects ao;
	private SolMappingDaoImpl dao;

	@Before
	public void setUp() {
		ao = new H2ActiveObjects("jdbc:h2:mem:mappings" + System.nanoTime());
		ao.migrate(SolMapping.class, SolMappingEntry.class, SolValueMapping.class, SolEventMapping.class);
		dao = new SolMappingDaoImpl(ao);
	}

	@After
	public void tearDown() {
		ao.close();
	}

	@Test
	public void editingADeletedSchemeAnswersNullAndCreatesNoRow() {
		// A null id creates a scheme, and its generated id is kept so the edit below can target
		// that row after it is deleted.
		int id = dao.createOrEditMapping(null, "Scheme", null, SolOperationPattern.CREATE_ISSUE).getID();
		dao.deleteSolMappingById(id);

		assertNull(dao.createOrEditMapping(id, "Renamed", null, SolOperationPattern.UPDATE_ISSUE));
		// An empty list shows the failed edit did not fall back to inserting a new scheme.
		assertTrue(dao.getAllSolMappings().isEmpty());
	}
}
