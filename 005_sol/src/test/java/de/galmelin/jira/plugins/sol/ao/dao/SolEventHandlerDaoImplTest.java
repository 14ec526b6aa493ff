/*
 * Tests event handler lookup against a fresh in-memory H2 database for each test. Each test stores
 * handlers through createOrUpdate and looks them up with findByParams. It compares the set of
 * customer references returned, so a test shows which handlers matched without depending on their
 * order.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import static org.junit.Assert.assertEquals;

import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ao.H2ActiveObjects;

/**
 * The event handler lookup of an issue event: a stored '*' (or ALL) matches any value, a specific value only itself.
 */
public class SolEventHandlerDaoImplTest {

	private H2ActiveObjects ao;
	private SolEventHandlerDaoImpl dao;

	@Before
	public void setUp() {
		// The nanoTime suffix gives each test its own database name, so rows from one test do not
		// show up in another.
		ao = new H2ActiveObjects("jdbc:h2:mem:handlers" + System.nanoTime());
		ao.migrate(SolEventHandler.class);
		dao = new SolEventHandlerDaoImpl(ao);
	}

	@After
	public void tearDown() {
		ao.close();
	}

	@Test
	public void wildcardHandlerMatchesAnyProjectIssueTypePatternAndEvent() throws SolException {
		String any = handler("*", "*", SolEventPattern.ALL, "*");

		assertEquals(Set.of(any), found("QA", "10002", SolEventPattern.COMMENTCREATED, "6"));
	}

	@Test
	public void specificHandlerMatchesOnlyItsOwnValues() throws SolException {
		String own = handler("PRJ", "10001", SolEventPattern.ISSUEUPDATED, "2");

		assertEquals(Set.of(own), found("PRJ", "10001", SolEventPattern.ISSUEUPDATED, "2"));
		// Each call below changes exactly one of the four values and must find nothing, so
		// project, issue type, pattern and event type are each checked on their own.
		assertEquals(Set.of(), found("QA", "10001", SolEventPattern.ISSUEUPDATED, "2"));
		assertEquals(Set.of(), found("PRJ", "10002", SolEventPattern.ISSUEUPDATED, "2"));
		assertEquals(Set.of(), found("PRJ", "10001", SolEventPattern.ISSUECREATED, "2"));
		assertEquals(Set.of(), found("PRJ", "10001", SolEventPattern.ISSUEUPDATED, "1"));
	}

	private String handler(String projectKey, String issueTypeId, SolEventPattern pattern, String eventTypeId) throws SolException {
		// The reference is built from the handler's own four match values, e.g.
		// "PRJ/10001/ISSUEUPDATED/2", so a failing assertion names the handler that matched.
		String ref = projectKey + "/" + issueTypeId + "/" + pattern + "/" + eventTypeId;
		return dao.createOrUpdate("acc", projectKey, issueTypeId, pattern, eventTypeId, SolActivityPattern.CALLBACK, ref, null, "{}")
				.getCustomerRef();
	}

	private Set<String> found(String projectKey, String issueTypeId, SolEventPattern pattern, String eventTypeId) {
		return Arrays.stream(dao.findByParams(projectKey, issueTypeId, pattern, eventTypeId))
				.map(SolEventHandler::getCustomerRef).collect(Collectors.toSet());
	}
}
