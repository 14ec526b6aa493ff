/*
 * Checks that createOrUpdate, given the id of a deleted unified id, returns null and inserts
 * nothing, on a fresh in-memory H2 database for each test.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.galmelin.jira.plugins.sol.ao.SolUnifiedId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ao.H2ActiveObjects;

/**
 * Unified ids: updating one whose row is gone.
 */
public class SolUnifiedIdDaoImplTest {

	private H2ActiveObjects ao;
	private SolUnifiedIdDaoImpl dao;

	@Before
	public void setUp() {
		ao = new H2ActiveObjects("jdbc:h2:mem:unifiedids" + System.nanoTime());
		ao.migrate(SolUnifiedId.class);
		dao = new SolUnifiedIdDaoImpl(ao);
	}

	@After
	public void tearDown() {
		ao.close();
	}

	@Test
	public void updatingADeletedUnifiedIdAnswersNullAndCreatesNoRow() {
		// A null id creates the row, and its id is kept so the update below targets a row that no
		// longer exists.
		int id = dao.createOrUpdate(null, null, "U-1", "summary", "Summary", "field").getID();
		dao.deleteById(id);

		assertNull(dao.createOrUpdate(id, null, "U-2", "summary", "Summary", "field"));
		assertTrue(dao.getAll().isEmpty());
	}
}
