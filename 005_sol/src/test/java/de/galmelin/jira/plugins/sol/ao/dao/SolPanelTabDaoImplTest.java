/*
 * Tests panel tab lookup and saving on a fresh in-memory H2 database for each test. The tab helper
 * fixes the account, call type and path. Only project key, issue type id, name and weight vary
 * between the saved tabs.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.galmelin.jira.plugins.sol.ao.SolPanelTab;
import de.galmelin.jira.plugins.sol.enums.SolCallType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ao.H2ActiveObjects;

/**
 * The panel tabs of an issue ('*' for project or issue type matches any) in their order, and one tab per name for a
 * project and issue type.
 */
public class SolPanelTabDaoImplTest {

	private H2ActiveObjects ao;
	private SolPanelTabDaoImpl dao;

	@Before
	public void setUp() {
		ao = new H2ActiveObjects("jdbc:h2:mem:paneltabs" + System.nanoTime());
		ao.migrate(SolPanelTab.class);
		dao = new SolPanelTabDaoImpl(ao);
	}

	@After
	public void tearDown() {
		ao.close();
	}

	@Test
	public void tabsOfAnIssueIncludeWildcardTabsOrderedByProjectIssueTypeWeightAndName() {
		tab("PRJ", "1", "Detail", 10);
		tab("PRJ", "1", "Info", 9);
		tab("PRJ", "1", "Alpha", 9);
		tab("*", "1", "Shared", 50);
		tab("PRJ", "*", "AnyType", 1);
		tab("QA", "1", "OtherProject", 1);
		tab("PRJ", "2", "OtherType", 1);

		List<String> names = dao.findByProjectKeyAndIssueTypeId("PRJ", "1").stream()
				.map(SolPanelTab::getTabName).collect(Collectors.toList());

		assertEquals(List.of("Shared", "AnyType", "Alpha", "Info", "Detail"), names);
	}

	@Test
	public void savingTabNameAgainForSameProjectAndIssueTypeUpdatesTheTab() {
		tab("PRJ", "1", "Info", 1);
		// This tab has the same project, issue type and name as the tab above. Its account and
		// path replace the old ones, and no second row appears.
		dao.createOrUpdate("acc2", "PRJ", "1", "Info", 2, SolCallType.RELATION, "/other", null);

		List<SolPanelTab> all = dao.getAll();
		assertEquals(1, all.size());
		assertEquals("acc2", all.get(0).getAccountId());
		assertEquals("/other", all.get(0).getPath());
	}

	@Test
	public void tabNameOfWildcardTabIsTakenForEveryProjectAndIssueType() {
		tab("*", "*", "Shared", 1);

		assertNotNull(dao.findByParams("QA", "10002", "Shared"));
		assertNull(dao.findByParams("QA", "10002", "Other"));
	}

	@Test
	public void savingASpecificTabUnderAWildcardTabsNameKeepsTheWildcardTab() {
		tab("*", "*", "Info", 1);
		tab("PRJ", "1", "Info", 2);
		tab("PRJ", "1", "Info", 3);

		List<String> keys = dao.getAll().stream()
				.map(t -> t.getProjectKey() + "/" + t.getIssueTypeId() + "/" + t.getWeight()).collect(Collectors.toList());
		assertEquals(List.of("*/*/1", "PRJ/1/3"), keys);
	}

	private void tab(String projectKey, String issueTypeId, String tabName, int weight) {
		dao.createOrUpdate("acc", projectKey, issueTypeId, tabName, weight, SolCallType.DETAIL, "/path", null);
	}
}
